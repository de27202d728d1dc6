/*
 * Stand-in for Tencent XG push (a push service, not served by any registry): a notification that
 * was shown.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
