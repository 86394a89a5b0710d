// Stand-in for the Mob SMS SDK's EventHandler (cn.smssdk), which no registry serves: receives the
// result of each SMSSDK request.
package cn.smssdk;

public abstract class EventHandler {

    public abstract void afterEvent(int event, int result, Object data);
}
