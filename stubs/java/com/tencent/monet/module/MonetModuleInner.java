/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.module;

/** Marks the package in which modules are looked up by name. */
public class MonetModuleInner {
}
