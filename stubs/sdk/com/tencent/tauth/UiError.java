/*
 * Stand-in for the QQ SDK: a failed QQ call.
 */
package com.tencent.tauth;

public class UiError {
}
