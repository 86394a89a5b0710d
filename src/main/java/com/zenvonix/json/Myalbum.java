package com.zenvonix.json;

/**
 * An album that a user made; tiaoshu is its number of stories.
 */
public class Myalbum {

    private int id;
    private String name;
    private String pic;
    private int tiaoshu;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public int getTiaoshu() {
        return tiaoshu;
    }
}
