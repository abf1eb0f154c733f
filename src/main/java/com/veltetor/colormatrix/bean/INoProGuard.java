package com.veltetor.colormatrix.bean;

/**
 * No Proguard Mark
 */
public interface INoProGuard {
}
