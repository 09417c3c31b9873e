/*
 * Plain stand-in for the com.umeng feedback SDK's reply notification types (see UMFeedbackService).
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
