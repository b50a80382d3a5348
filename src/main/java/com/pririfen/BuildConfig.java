package com.pririfen;

public final class BuildConfig {
  
  /** 是否DEBUG模式 */
  public static final boolean DEBUG = false;
  
  /** 包名 */
  public static final String APPLICATION_ID = "com.pririfen.yjby3d.android";
  
  /** 版本名 */
  public static final String VERSION_NAME = "4.8.0.0";
  
  /** 版本号 */
  public static final int VERSION_CODE = 22120901;
  
  /** Build类型 */
  public static final String BUILD_TYPE = "release";
  
  /** 内部版本号 */
  public static final String binVersion = "4.8.0";
  
  /** 渠道标识 */
  public static final String channelName = "ZhengQiCps";
  
  /** 游戏名称标识 */
  public static final String gameName = "yjby";

}
