/*
 * Turns notifications from messaging, mail and call apps into inbox rows. onNotificationPosted
 * classifies the posting package into a source through DigestScheduler.classifyPackage. It then
 * drops disabled sources, group summaries, ongoing events, calls that are not missed and empty
 * posts. It builds one ContentValues per entry in the message history, or a single summary row,
 * with buildContentValues. The rows go to an ItemInserter on the single-thread executor, which
 * also runs ConnectTask on connect and RemoveTask on removal, so these tasks run one at a time in
 * the order they are submitted.
 */
package com.landevia.freeware.vita_inbox;

import tasks.RemoveTask;

import digest.DigestScheduler;

import startup.ConnectTask;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.inbox.InboxDatabase;
import app.inbox.ItemInserter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.collections.SetsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

// NotificationListenerService — 메시지·이메일·부재중 전화 알림을 받아 인박스에 저장.
public final class InboxListener extends NotificationListenerService {
    /**
     * Package-name sets grouped by kind of app, exposed as public static; the code in this class
     * classifies packages through DigestScheduler.classifyPackage, not through these sets.
     */
    public static final Set<String> dialerPackages = SetsKt.setOf(new String[]{"com.samsung.android.dialer",
            "com.android.dialer", "com.google.android.dialer", "com.android.server.telecom", "com.android.phone",
            "com.samsung.android.incallui"});
    public static final Set<String> smsPackages = SetsKt.setOf(new String[]{"com.samsung.android.messaging",
            "com.google.android.apps.messaging", "com.android.mms", "com.android.messaging", "com.lge.message"});
    public static final Set<String> kakaoPackages = Collections.singleton("com.kakao.talk");
    public static final Set<String> mailPackages = SetsKt.setOf(new String[]{"com.google.android.gm",
            "com.samsung.android.email.provider", "com.microsoft.office.outlook", "com.nhn.android.mail",
            "net.daum.android.mail", "com.google.android.gm.lite", "com.yahoo.mobile.client.android.mail"});
    public static final Set<String> messengerPackages = SetsKt.setOf(new String[]{"jp.naver.line.android",
            "org.telegram.messenger", "com.whatsapp", "com.facebook.orca", "com.instagram.android", "com.discord",
            "com.Slack", "com.microsoft.teams", "kr.co.daou.daouoffice", "com.naver.band", "com.nhn.android.band"});
    // 대화방(convo)별 알림 contentIntent
    public static final ConcurrentHashMap<String, PendingIntent> pendingIntents = new ConcurrentHashMap<>();
    /**
     * Tested with containsMatchIn on message text, so a match anywhere counts. The regex has no
     * options, so it is case-sensitive: "ASAP" and "urgent" match, but "Urgent" does not.
     */
    public static final Regex urgentPattern = new Regex(
            "급해|급한|긴급|빨리|바로\\s*연락|전화\\s*(줘|주세요|부탁|바람)|연락\\s*(줘|주세요|부탁|바람)|확인\\s*(부탁|바람)|ASAP|urgent");
    /**
     * Without MULTILINE, ^ anchors only at the start of the whole string, so the bare ad marker
     * counts only as a prefix of convo or text. Matching is case-sensitive, so "Newsletter" does
     * not match.
     */
    public static final Regex promotionPattern = new Regex(
            "\\(광고\\)|\\[광고\\]|^광고|광고팀|newsletter|weekly|no-?reply|수신\\s*거부|unsubscribe");
    /**
     * Separators are optional, so "010-1234-5678", "02 123 4567" and "01012345678" all match. In
     * "02 123 4567", the area part matches "02", the middle part "123" and the last part "4567".
     */
    public static final Regex phonePattern = new Regex(
            "(01[016789]|0[2-6][0-9]?|070|1[5-9][0-9]{2})[-. ]?[0-9]{3,4}[-. ]?[0-9]{4}");

    /**
     * With one worker thread, connect, insert and remove tasks never overlap and run in the order
     * they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onListenerConnected() {
        // Queued before the replay below, so ConnectTask runs before any ItemInserter that the
        // replay submits.
        executor.execute(new ConnectTask(this));

        // 리스너가 연결되기 전에 이미 떠 있던 알림도 걸러 저장한다.
        try {
            // The outer catch ends the replay if fetching fails, while the inner catch stops one
            // bad notification from halting the rest.
            StatusBarNotification[] active = this.getActiveNotifications();
            if (active == null) {
                return;
            }
            for (StatusBarNotification sbn : active) {
                try {
                    // Replaying through onNotificationPosted applies exactly the same filters and
                    // storage path as a live post.
                    onNotificationPosted(sbn);
                } catch (Exception ignored) {
                    // 개별 처리 실패 무시
                }
            }
        } catch (Exception ignored) {
            // 활성 알림 조회 실패 무시
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        String source = DigestScheduler.classifyPackage(pkg);
        if (source == null) {
            return;
        }
        // "off" holds source names that the user turned off; when the key is absent, the empty
        // default leaves every source on.
        SharedPreferences prefs = getSharedPreferences("vita_inbox", Context.MODE_PRIVATE);
        if (prefs.getStringSet("off", Collections.emptySet()).contains(source)) {
            return;
        }

        Notification n = sbn.getNotification();
        // 그룹 요약(합본 줄) 제외 — 개별 메시지만 저장
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        // 진행 중 알림(파일 전송·녹음 등)은 메시지가 아니므로 제외.
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            return;
        }
        Bundle e = n.extras;
        if (e == null) {
            return;
        }

        CharSequence titleCs = e.getCharSequence(Notification.EXTRA_TITLE);
        // Missing title or text becomes "" so the later length checks and startsWith calls never
        // receive null.
        String title = titleCs == null ? null : StringsKt.trim(titleCs.toString()).toString();
        if (title == null) {
            title = "";
        }
        // 펼친 전체 본문(android.bigText)을 우선 사용한다.
        CharSequence bodyCs = e.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (bodyCs == null) {
            bodyCs = e.getCharSequence(Notification.EXTRA_TEXT);
        }
        String text = bodyCs == null ? null : StringsKt.trim(bodyCs.toString()).toString();
        if (text == null) {
            text = "";
        }
        CharSequence subCs = e.getCharSequence(Notification.EXTRA_SUB_TEXT);
        String subText = subCs == null ? null : StringsKt.trim(subCs.toString()).toString();
        CharSequence convCs = e.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        String convTitle = convCs == null ? null : StringsKt.trim(convCs.toString()).toString();
        // Counts as a group when the platform marks a group conversation, or for kakao when
        // subText is non-empty; that subText can then name the room in convo below.
        boolean isGroup = e.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)
                || (source.equals("kakao") && subText != null && subText.length() != 0);
        boolean isCall = source.equals("call");

        // 전화: 진짜 부재중 전화만 — 신호(Android 11+ 카테고리, O+ 채널,
        // 레거시 키워드) 중 하나라도 있으면 통과시킨다.
        if (source.equals("call")) {
            // Any one signal is enough. For example, a title "Missed call" passes by the
            // case-insensitive keyword check, and a channel id "missed_calls" passes on O and
            // later. The Korean keyword must be a case-sensitive prefix of the title or text.
            boolean missedCategory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && Objects.equals(n.category, Notification.CATEGORY_MISSED_CALL);
            boolean missedChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && StringsKt.startsWith(n.getChannelId() != null
                            ? n.getChannelId()
                            : "", "miss", true);
            boolean missedKeyword = StringsKt.startsWith(title, "부재중", false)
                            || StringsKt.startsWith(text, "부재중", false)
                            || StringsKt.startsWith(title, "Missed", true);
            if (!missedCategory
                    && !missedChannel
                    && !missedKeyword) {
                return;
            }
        }

        // skipGroups defaults to false, so group conversations are stored unless the user opts
        // out.
        if (isGroup && prefs.getBoolean("skipGroups", false)) {
            return;
        }
        // A post is dropped only when both fields are empty; a post with only a title is still
        // stored.
        if (title.length() == 0 && text.length() == 0) {
            return;
        }
        // 묶음 단위 — 그룹 대화면 대화방 이름 우선
        String convo = isGroup
                ? (convTitle != null ? convTitle : (subText != null ? subText : title))
                : null;

        InboxDatabase db = InboxDatabase.lock.getInstance(this);
        ArrayList<ContentValues> rows = new ArrayList<>();
        Parcelable[] msgs = e.getParcelableArray(Notification.EXTRA_MESSAGES);
        // 전화는 통화 1건 = 알림 1개이므로 메시지 이력을 풀지 않고 요약 1줄만 저장
        if (!isCall && msgs != null && msgs.length != 0) {
            // Android 표준 메시지 이력 → 메시지별 1행
            for (Parcelable p : msgs) {
                // Entries in the MessagingStyle history that are not Bundles, or whose trimmed
                // "text" is empty, are skipped, so rows can end up empty.
                Bundle mb = p instanceof Bundle ? (Bundle) p : null;
                if (mb != null) {
                    CharSequence mtCs = mb.getCharSequence("text");
                    String mt = mtCs == null ? null : StringsKt.trim(mtCs.toString()).toString();
                    if (mt == null) {
                        mt = "";
                    }
                    if (mt.length() != 0) {
                        CharSequence senderCs = mb.getCharSequence("sender");
                        String ms = senderCs == null ? null : senderCs.toString();
                        if (ms == null) {
                            // Sender fallback order: the "sender" text, then the Person name on P
                            // and later, then the notification title for one-to-one chats, or ""
                            // in groups where convo already names the room.
                            Person person = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                    ? (Person) mb.getParcelable("sender_person")
                                    : null;
                            CharSequence personName = person == null ? null : person.getName();
                            ms = personName == null ? null : personName.toString();
                            if (ms == null) {
                                ms = isGroup ? "" : title;
                            }
                        }
                        // Uses the message's own "time", falling back to the post time when the
                        // bundle lacks it.
                        rows.add(buildContentValues(convo, source, title, sbn,
                                isGroup, ms, mt, mb.getLong("time", sbn.getPostTime())));
                    }
                }
            }
        } else {
            // A missed call with empty text still gets a default message. In a summary row, the
            // sender is the title.
            String msg = isCall && text.length() == 0 ? "부재중 전화" : text;
            rows.add(buildContentValues(convo, source, title, sbn, isGroup, title, msg, sbn.getPostTime()));
        }
        // 대화방별로 알림의 contentIntent를 기억한다
        String openConvo = rows.isEmpty() ? null : rows.get(0).getAsString("convo");
        if (openConvo != null && n.contentIntent != null) {
            // put replaces any earlier intent for the same key, so the map keeps the most recent
            // one per conversation.
            pendingIntents.put(openConvo, n.contentIntent);
        }
        // 저장은 단일 스레드 실행기에서 처리
        executor.execute(new ItemInserter(rows, msgs, source, db, openConvo));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap map, int reason) {
        // 사용자가 누르거나(CLICK) 닫은(CANCEL) 알림과 앱이 직접 취소한(APP_CANCEL) 알림만 처리한다.
        String source = DigestScheduler.classifyPackage(sbn.getPackageName());
        if (source == null) {
            return;
        }
        // Other removal reasons queue no RemoveTask.
        if (reason != NotificationListenerService.REASON_CANCEL
                && reason != NotificationListenerService.REASON_CLICK
                && reason != NotificationListenerService.REASON_APP_CANCEL) {
            return;
        }
        // This is the same sbn.getKey() value that buildContentValues writes into the nkey column.
        String key = sbn.getKey();
        executor.execute(new RemoveTask(this, key));
    }

    @Override
    public void onDestroy() {
        // Queued tasks still run; then the worker thread ends with this instance.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Without a convo, it uses the sender, or the title when the sender is empty. Example: a
     * one-to-one sms from "Kim" stores convo "sms|Kim" and title "Kim". The title column always
     * receives convo, not the raw notification title.
     */
    public static ContentValues buildContentValues(String convo, String source, String title,
                                              StatusBarNotification sbn, boolean isGroup,
                                              String sender, String text, long time) {
        if (convo == null) {
            convo = sender.length() == 0 ? title : sender;
        }
        ContentValues cv = new ContentValues();
        cv.put("pkg", sbn.getPackageName());
        cv.put("source", source);
        cv.put("convo", source + "|" + convo);
        cv.put("title", convo);
        cv.put("sender", sender);
        cv.put("text", text);
        cv.put("time", time);
        cv.put("grp", isGroup ? 1 : 0);
        cv.put("nkey", sbn.getKey());

        // 스팸·광고가 아닌 것 중 긴급 키워드를 함유한 메시지만 중요 마킹.
        // 광고 표기·광고팀·뉴스레터·수신거부 등을 걸러내 거짓 긴급을 줄인다.
        boolean isPromo = promotionPattern.containsMatchIn(convo) || promotionPattern.containsMatchIn(text);
        // Example: text "urgent, call me" with no promotional marker in convo or text gives
        // important=1. The same text in a convo containing "newsletter" gives 0.
        cv.put("important", !isPromo && urgentPattern.containsMatchIn(text) ? 1 : 0);

        // 첫 번째 전화번호를 찾아 구분자를 '-'로 통일
        String input = sender + " " + title + " " + text;
        MatchResult match = phonePattern.find(input, 0);
        if (match != null) {
            String found = match.getValue();
            Pattern separators = Pattern.compile("[ .]");
            // "010.1234.5678" becomes "010-1234-5678"; hyphens already present stay as they are.
            // When nothing matches, the number column is not set.
            String phone = separators.matcher(found).replaceAll("-");
            cv.put("number", phone);
        }
        return cv;
    }
}
