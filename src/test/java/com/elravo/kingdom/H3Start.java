package com.elravo.kingdom;
import org.robolectric.Robolectric;
public class H3Start { public static SDLActivity start() { return Robolectric.buildActivity(SDLActivity.class).setup().get(); } }
