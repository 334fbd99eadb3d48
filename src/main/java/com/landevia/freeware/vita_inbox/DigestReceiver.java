package com.landevia.freeware.vita_inbox;

import digest.DigestScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 다이제스트 알람·부팅·시간 변경 브로드캐스트를 받는 BroadcastReceiver.
// 시간 관련 액션에는 알람을 다시 걸어 준다.
public final class DigestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // A null action falls through to the digest-and-reschedule path below.
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                    // Time and boot events only need a fresh schedule, so return skips the digest
                    // below.
                    DigestScheduler.schedule(ctx);
                    return;
                default:
                    break;
            }
        }
        // 그 밖의 경우(알람 수신 등)는 다이제스트를 올린 뒤 다시 예약
        DigestScheduler.sendDigest(ctx, false);
        DigestScheduler.schedule(ctx);
    }
}
