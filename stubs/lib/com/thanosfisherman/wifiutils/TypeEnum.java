// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which the package registry does not serve.
package com.thanosfisherman.wifiutils;

/** Security of the network to join. */
public enum TypeEnum { OPEN, WEP, PSK, EAP }
