/*
 * Checks how the app object maps theme colours to the theme index saved in the "theme"
 * preferences. With no index saved, the primary tint is plain blue. Once an index is written,
 * replaceColorById and replaceColor return that theme's colours and leave any other colour as it
 * is. Each test writes the index and then calls straight away, so a new index takes effect on the
 * very next call.
 */
package com.zenvonix;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.zenvonix.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartThemeTest extends AppTest {

    private int color(int id) {
        // Turns a colour resource id into its packed ARGB int, so it can be compared with what the
        // tint and replace calls return.
        return ContextCompat.getColor(app, id);
    }

    private void storeTheme(int index) {
        // commit() writes synchronously, so the next tint or replace call already reads the new
        // index.
        app.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putInt("theme_index", index).commit();
    }

    /** With the pink theme stored, tinting takes the theme colours in pink. */
    @Test
    public void storedThemeMapsTintColours() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        TintImageView play = (TintImageView) main.findViewById(R.id.playing);
        play.setImageTintList(R.color.theme_color_primary);
        // No index has been saved yet, so the primary theme colour comes out as plain blue.
        assertEquals(color(R.color.blue), play.getImageTintList().getDefaultColor());

        // Index 1 selects the pink set, as the three assertions after it show.
        storeTheme(1);
        play.setImageTintList(R.color.theme_color_primary);
        assertEquals(color(R.color.pink), play.getImageTintList().getDefaultColor());
        MainApplication themes = (MainApplication) app;
        assertEquals(color(R.color.pink_dark), themes.replaceColorById(app, R.color.theme_color_primary_dark));
        assertEquals(color(R.color.pink_trans), themes.replaceColorById(app, R.color.playbarProgressColor));
        // Other colours keep their own value.
        assertEquals(color(R.color.white), themes.replaceColorById(app, R.color.white));
    }

    @Test
    public void replaceColorMapsOnlyTheThemeBlue() {
        MainApplication themes = (MainApplication) app;
        int blue = color(R.color.blue);
        assertEquals(blue, themes.replaceColor(app, blue));
        storeTheme(4);
        // Index 4 turns the theme blue into green, while 0xFF123456, which is not a theme colour,
        // comes back unchanged.
        assertEquals(color(R.color.green), themes.replaceColor(app, blue));
        assertEquals(0xFF123456, themes.replaceColor(app, 0xFF123456));
        // An index outside 1 to 12 keeps every colour.
        storeTheme(13);
        // With 13 saved, even the theme blue is returned as it is.
        assertEquals(blue, themes.replaceColor(app, blue));
    }
}
