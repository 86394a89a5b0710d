/*
 * Declares three methods an implementer must supply: refresh, isReady and release.
 */
package com.zenvonix.activity;

public interface Reloadable
{
	void refresh();
	boolean isReady();
	void release();
}
