/* Stand-in for the Monet video post-processing engine (com.tencent.monet), written from this project's callers; see MonetSDK. */
package com.tencent.monet.api;

public interface IMonetNativeExternalLoader {
    boolean loadLib(String libName, String libPath);
}
