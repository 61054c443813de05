/*
 * Holds the SDK's numeric version id as one constant.
 */
package com.galvolix.sdk.api;

public class Version {

    public static final int VID = 180515;

}
