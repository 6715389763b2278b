package com.zenrilix.ileberryapk;

/**
 *  自动生成的编译时配置文件
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
