package net.nornevo.reader.settings;

import net.nornevo.reader.ThemeActivity;

/**
 * 推荐app页面
 */
public class RecomAppActivity extends ThemeActivity {

}
