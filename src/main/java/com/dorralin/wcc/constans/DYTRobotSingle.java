/*
 * Kind of device currently connected; NO_DEVICE when none is.
 */
package com.dorralin.wcc.constans;

/**
 * 当前连接的机芯类型
 */
public enum DYTRobotSingle {
    NO_DEVICE,
    S0_256_196,
    TinYC_256_192
}
