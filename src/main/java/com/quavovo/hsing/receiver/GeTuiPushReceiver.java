/*
 * Handles push broadcasts: for the payload action, it passes any message data to the navigator to
 * bring the app forward, then sends a push log when a report id is present.
 */
package com.quavovo.hsing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;

public class GeTuiPushReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();

		// Without extras there is nothing to read, so the broadcast is ignored whatever its
		// action.
		if (bundle == null) {
			return;
		}

		if ("action_get_payload".equals(action)) {
			String data = bundle.getString("extra_data");
			if (data != null) {
				handlePayload(data);
			}

			String taskID = bundle.getString("extra_task_id");
			String msgID = bundle.getString("extra_message_id");
			if(!TextUtils.isEmpty(taskID)){
				if(!TextUtils.isEmpty(msgID)){
				}
			}
			
			// 上报push统计消息
			final String reportId = bundle.getString("extra_report_id");
			// getInt returns 0 when the uid key is absent, so the report is still sent with uid 0.
			final int uid       = bundle.getInt("extra_report_uid");
			if(!TextUtils.isEmpty(reportId)){
				Analytics.reportPushLog(uid, reportId, 2);
			}
		}
	}

	private void handlePayload(String data) {
		if (data != null) {
            ActivityNavigator.bringAppToFront(data);
		}
    }
}
