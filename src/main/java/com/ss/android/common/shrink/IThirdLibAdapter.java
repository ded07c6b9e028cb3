package com.ss.android.common.shrink;

/** Marker of the third-party-library adapter that CoreThirdLibManager loads by class name. */
public interface IThirdLibAdapter {
}
