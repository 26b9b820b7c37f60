package com.syravex.seclib;

import java.util.ArrayList;

/** A platform wrapper, as the platform names them, around a class of the app. */
public class SyravexWrapped extends ArrayList<Object> {
}
