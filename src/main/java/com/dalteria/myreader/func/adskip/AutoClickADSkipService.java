package com.dalteria.myreader.func.adskip;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.app.LogHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AutoClickADSkipService extends AccessibilityService {
    private final String CHANNEL_ID = "keepAccessService";
    private final String CHANNEL_NAME = "keepAccessService";
    private final String CHANNEL_DESCRIPTION = "前台服务保活";

    private RemoteViews viewNoti;
    private NotificationCompat.Builder builder;
    public final static int NOTIFICATION_ID = 0x187;
    private NotificationManager manager;//声明通知管理类

    private Handler handler;
    private List<Runnable> runnableList = new ArrayList<>();
    private String[] notSupportedPkg = new String[]{
            "com.tencent.mm",
            "com.dalteria.myreader",
            "com.dalteria.myblechat",
            "com.eg.android.AlipayGphone",/*支付宝*/
            "com.android.systemui",
            "com.miui.home"
    };

    //每次启动服务时被调用
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a restart after the service was killed. It returns early
        // without creating the channel or calling startForeground.
        if (intent == null) {
            //Intent为null(服务被kill后重启, intent会为null)
            return super.onStartCommand(intent, flags, startId);
        }
        // The "tryDisable" action only asks the system to turn the service off. No notification is
        // set up.
        if (Objects.equals("tryDisable", intent.getAction())) {
            //尝试Disable
            disableSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);//获取通知管理者
        startServiceConnected();
        // 创建渠道 (channels exist from API 26)
        if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);//设置渠道描述
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);     //设置在锁屏界面上显示这条通知
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);//获取通知管理者
        manager.createNotificationChannel(notificationChannel);//创建渠道
        }

        viewNoti = new RemoteViews(getPackageName(), R.layout.notification_layout);
        //前台服务要求必须创建通知栏渠道
        builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);//标记该通知的渠道为自己创建的渠道
        Intent restartIntent = new Intent(this, MenuManageActivity.class);
        restartIntent.setAction("restartAccessibilityService");
        // Tapping the notification opens MenuManageActivity with the action
        // "restartAccessibilityService". SINGLE_TOP reuses an instance already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, restartIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        builder.setSmallIcon(R.drawable.notify_icon)
                //设置PendingIntent
                .setContentIntent(contentIntent)
                //设置时间
                .setWhen(System.currentTimeMillis())
                //设置自定义布局
                .setContent(viewNoti)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // The service is promoted to the foreground under NOTIFICATION_ID. onDestroy and
        // onInterrupt cancel the same id.
        startForeground(NOTIFICATION_ID, builder.build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        //本方法为监听主要方法，当有界面更新会在该方法返回数据
        AccessibilityNodeInfo nodeInfo = event.getSource();
        // On API 26 and above, an event with no source node falls back to the active window's
        // root. Below 26 such events are dropped.
        if (Build.VERSION.SDK_INT >= 26 && nodeInfo == null) {
            nodeInfo = getRootInActiveWindow();
        }
        if (nodeInfo == null) {
            return;
        }
        // Events are dropped when null, when they come from this app, or when they come from a
        // package in notSupportedPkg.
        if (!checkAccess(event)) {
            return;
        }
        if (nodeInfo != null) {
            LogHandler.debug("onAccessibilityEvent:" + nodeInfo.toString());
            try {
                iterateNodesAndHandle(event, nodeInfo);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        //初始化服务
        // The info declared in the service's XML, so its flags (interactive windows, view ids) stay.
        AccessibilityServiceInfo info = getServiceInfo();

        //eventTypes 即你要监听的事件是什么；AccessibilityEvent中有说明

        //TYPE_WINDOW_STATE_CHANGED 窗口的状态变化的时候
        //TYPE_WINDOW_CONTENT_CHANGED 当窗口的内容发生改变的时候
        //TYPE_WINDOWS_CHANGED 窗口列表发生变化的时候，只监听这三种事件
        info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.eventTypes |= AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        //notification事件的响应时间   超时时间
        info.notificationTimeout = 100;

        info.feedbackType = AccessibilityEvent.TYPES_ALL_MASK;

        // The event types and timeout are set again on the XML-configured info.
        setServiceInfo(info);
        // The poll relies on getWindows, which is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            startServiceConnected();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private void startServiceConnected() {
        LogHandler.debug("AutoClickADSkipService#onServiceConnected");
        if (handler != null) {
            handler = null;
        }
        // new Handler() binds to the calling thread's Looper, so every pass of the runnable runs
        // on that thread, not on the short-lived thread below.
        handler = new Handler();
        //视图有可能是浮窗事件，并不一定是上述方法够用的，请使用onServiceConnected方法拿根目录
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                /**
                 * 尽量减少服务处理耗时，不要在此做循环！！！
                 */
                try {
                    AccessibilityNodeInfo root = getRootInActiveWindow();
                    if (root == null) {
                        root = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    }
                    if (root == null) {
                        root = findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
                    }
                    List<AccessibilityWindowInfo> windows = getWindows();
                    // A root from the active window or a focused node is used alone. With no root
                    // and no window list nothing happens. Otherwise each window's root is walked
                    // in turn.
                    if (root != null || windows == null || windows.isEmpty()) {
                        if (root != null) {
                            LogHandler.debug("onServiceConnected:root == null? " + String.valueOf(root == null));
                            enumAccessibilityNode(root);
                        }
                    } else {
                        //没有根节点时逐个遍历窗口
                        for (AccessibilityWindowInfo window : windows) {
                            if (window.getRoot() == null) {
                                continue;
                            }
                            enumAccessibilityNode(window.getRoot());
                        }
                    }
                } catch (IllegalStateException ex) {
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                } finally {
                    // The poll reschedules itself every 1000 ms only while this runnable is still
                    // in runnableList and a handler exists. onDestroy nulls the handler, which
                    // ends the loop after the current pass.
                    if (runnableList.contains(this) && handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }

            protected void enumAccessibilityNode(AccessibilityNodeInfo rootNode) {
                if (rootNode == null) {
                    return;
                }

                // Nodes without a package name are skipped, because the package is needed for the
                // exclusion check below.
                if (rootNode.getPackageName() == null) {
                    return;
                }
                final String curPkgName = rootNode.getPackageName().toString();
                if (Arrays.asList(notSupportedPkg).contains(curPkgName)) {
                    return;
                }
                LogHandler.debug("iterateNodesAndHandle#" + curPkgName + ", " + rootNode);
                iterateNodesAndHandle(null, rootNode);
            }
        };

        // Only the newest poll keeps running; an older one stops at its next pass.
        runnableList.clear();
        runnableList.add(runnable);

        // This thread only schedules the first pass, 500 ms from now, on the handler's thread. It
        // does no node work itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.postDelayed(runnable, 500);
                }
            }
        }).start();
    }

    private boolean checkAccess(AccessibilityEvent event) {
        if (event == null || Objects.equals(event.getPackageName(), getPackageName()) || Arrays.asList(notSupportedPkg).contains(event.getPackageName())) {
            return false;
        }

        return true;
    }

    /**
     * 遍历节点，并做处理
     *
     * @return 是否已点击
     */
    private boolean iterateNodesAndHandle(AccessibilityEvent event, AccessibilityNodeInfo nodeInfo) {
        // The strategies run in a fixed order, and the first click that performAction accepts ends
        // the search with true. A found node whose click is refused lets the next strategy run.
        // The poll passes no event; its windows were already checked by package.
        if (event != null && !checkAccess(event)) {
            return false;
        }

        //跳1
        List<AccessibilityNodeInfo> nodeList = findChildNodeByTexts(nodeInfo, "点击跳过");
        if (nodeList != null && !nodeList.isEmpty()) {
            for (AccessibilityNodeInfo node : nodeList) {
                debugAccessibilityNodeInfo("点击跳过", event, node);
                boolean clickRet = AutoClickADSkipService.this.click(node);
                if (clickRet) {
                    return true;
                }
            }
        }
        //跳2
        List<AccessibilityNodeInfo> nodeList2 = findChildNodeByTexts(nodeInfo, "跳过");
        if (nodeList2 != null && !nodeList2.isEmpty()) {
            for (AccessibilityNodeInfo node : nodeList2) {
                debugAccessibilityNodeInfo("跳过0", event, node);
                boolean clickRet = AutoClickADSkipService.this.click(node);
                if (clickRet) {
                    return true;
                }
            }
        }

        //俺的第一个跳过
        AccessibilityNodeInfo skip1 = grepNodeInfo(nodeInfo, "跳过");
        if (null != skip1) {
            debugAccessibilityNodeInfo("跳过1", event, skip1);
            boolean clickRet = AutoClickADSkipService.this.click(skip1);
            if (clickRet) {
                return true;
            }
        }
        AccessibilityNodeInfo skip2 = findChildNodesByDesc(nodeInfo, "跳过", "android.widget.TextView");
        if (null != skip2) {
            debugAccessibilityNodeInfo("跳过2", event, skip2);
            boolean clickRet = AutoClickADSkipService.this.click(skip2);
            if (clickRet) {
                return true;
            }
        }
        AccessibilityNodeInfo skip3 = findChildNodesByDesc(nodeInfo, "跳过", "android.widget.ButtonView");
        if (null != skip3) {
            debugAccessibilityNodeInfo("跳过3", event, skip3);
            boolean clickRet = AutoClickADSkipService.this.click(skip3);
            if (clickRet) {
                return true;
            }
        }

        //绝杀，通过焦点找兄弟节点
        AccessibilityNodeInfo rootFocus = findFocus(AccessibilityNodeInfo.FOCUS_INPUT); //获取输入焦点
        // Last resort: search the subtree under the parent of the input-focused node, which covers
        // the focused node and its siblings.
        if (rootFocus != null && rootFocus.getParent() != null) {
            AccessibilityNodeInfo target = grepNodeInfo(rootFocus.getParent(), "跳过");
            debugAccessibilityNodeInfo("跳过4", event, target);
            boolean clickRet = click(target);
            if (clickRet) {
                return true;
            }
        }

        return false;
    }

    /**
     * Depth-first, pre-order search that returns the first descendant whose text or content
     * description contains matchStr. The root node itself is never tested, and a null root gives
     * null.
     */
    private AccessibilityNodeInfo grepNodeInfo(AccessibilityNodeInfo root, String matchStr) {
        if (root == null) {
            return null;
        }
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            if (child == null) {
                continue;
            }
            if (containsText(child.getText(), matchStr)) {
                return child;
            }
            if (containsText(child.getContentDescription(), matchStr)) {
                return child;
            }
            AccessibilityNodeInfo target = grepNodeInfo(child, matchStr);
            if (null != target) {
                return target;
            }
        }
        return null;
    }

    /**
     * Substring match, so "跳过" also matches labels such as "点击跳过" or "跳过 5s". A null sequence
     * never matches.
     */
    private boolean containsText(CharSequence cs, String matchStr) {
        return cs != null && cs.toString().contains(matchStr);
    }

    /**
     * 遍历节点信息，找到包含指定文字的组件
     *
     * @param nodeInfo 声明无障碍服务的权限，并设置 canRetriveWindowContent 属性为 true
     * @param text     要查找的文字
     * @return 匹配的节点列表
     */
    protected List<AccessibilityNodeInfo> findChildNodeByTexts(AccessibilityNodeInfo nodeInfo, String text) {
        if (null == nodeInfo) {
            return null;
        }
        // The platform lookup already matches by contained text. Child subtrees are searched one
        // by one only when it returns nothing here. The first non-empty list found is returned,
        // and null means no match anywhere.
        List<AccessibilityNodeInfo> list = nodeInfo.findAccessibilityNodeInfosByText(text);
        if (list != null && list.size() > 0) {
            return list;
        }

        int childCount = nodeInfo.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            AccessibilityNodeInfo childNodeInfo = nodeInfo.getChild(i);
            if (childNodeInfo != null) {
                List<AccessibilityNodeInfo> childList = findChildNodeByTexts(childNodeInfo, text);
                if (childList != null && childList.size() > 0) {
                    return childList;
                }
            }
        }
        return null;
    }

    protected AccessibilityNodeInfo findChildNodeByText(AccessibilityNodeInfo nodeInfo, String text, String viewClass) {
        if (null == nodeInfo) {
            return null;
        }
        List<AccessibilityNodeInfo> list = nodeInfo.findAccessibilityNodeInfosByText(text);
        // A platform result is taken only when it holds exactly one node. Several matches fall
        // through to the per-child search and its exact text and class test.
        if (list != null && list.size() == 1) {
            return list.get(0);
        }

        int childCount = nodeInfo.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            AccessibilityNodeInfo childNodeInfo = nodeInfo.getChild(i);
            if (childNodeInfo != null) {
                debugAccessibilityNodeInfo(null, childNodeInfo);
                AccessibilityNodeInfo ret = findChildNodeByText(childNodeInfo, text, viewClass);
                if (ret != null) {
                    return ret;
                }

                // Descendants are tried before the child itself, so the deepest exact match wins.
                // String.valueOf turns a null text into "null" before comparing.
                if (Objects.equals(text, String.valueOf(childNodeInfo.getText())) && Objects.equals(viewClass, childNodeInfo.getClassName())) {
                    return nodeInfo.getChild(i);
                }
            }
        }
        return null;
    }

    /**
     * 遍历节点信息，找到指定id的组件
     *
     * @param nodeInfo 声明无障碍服务的权限，并设置 canRetriveWindowContent 属性为 true
     * @param viewId   要查找的id
     * @return 匹配的节点
     */
    protected AccessibilityNodeInfo findChildNodeById(AccessibilityNodeInfo nodeInfo, String viewId) {
        if (null == nodeInfo) {
            return null;
        }
        // Only a unique id match is returned directly. Otherwise children are searched.
        List<AccessibilityNodeInfo> list = nodeInfo.findAccessibilityNodeInfosByViewId(viewId);
        if (list != null && list.size() == 1) {
            return list.get(0);
        }

        int childCount = nodeInfo.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            AccessibilityNodeInfo childNodeInfo = nodeInfo.getChild(i);
            if (childNodeInfo != null) {
                debugAccessibilityNodeInfo(null, childNodeInfo);
                AccessibilityNodeInfo ret = findChildNodeById(childNodeInfo, viewId);
                // A match found deeper down is kept only if it is enabled. A disabled one is
                // passed over, and the child's own id is tested next.
                if (ret != null && ret.isEnabled()) {
                    return ret;
                }
                if (Objects.equals(viewId, childNodeInfo.getViewIdResourceName())) {
                    return nodeInfo.getChild(i);
                }
            }
        }
        return null;
    }

    /**
     * 遍历节点信息，找到描述与指定文本相同的组件
     *
     * @param nodeInfo 声明无障碍服务的权限，并设置 canRetriveWindowContent 属性为 true
     * @param desc     要查找的描述
     * @param viewClass 节点类别
     * @return 匹配的节点
     */
    protected AccessibilityNodeInfo findChildNodesByDesc(AccessibilityNodeInfo nodeInfo, String desc, String viewClass) {
        if (null == nodeInfo) {
            return null;
        }
        // Unlike the text lookups, this needs an exact content description and class name.
        // Descendants are checked before the child itself.
        int childCount = nodeInfo.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            AccessibilityNodeInfo childNodeInfo = nodeInfo.getChild(i);
            if (childNodeInfo != null) {
                AccessibilityNodeInfo ret = findChildNodesByDesc(childNodeInfo, desc, viewClass);
                if (ret != null) {
                    return ret;
                }

                if (Objects.equals(desc, String.valueOf(childNodeInfo.getContentDescription()))
                        && Objects.equals(viewClass, childNodeInfo.getClassName())) {
                    return childNodeInfo;
                }
            }
        }
        return null;
    }

    /**
     * A null node counts as a failed click, so callers can pass search results without checking
     * them.
     */
    private boolean click(AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo != null) {
            return nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        return false;
    }

    public PackageInfo getPackageInfo(Context context, String packageName) {
        // A null or empty package name, or any lookup failure, gives null.
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return null;
        }
    }

    private void debugAccessibilityNodeInfo(AccessibilityEvent event, AccessibilityNodeInfo node) {
        debugAccessibilityNodeInfo("", event, node);
    }

    private void debugAccessibilityNodeInfo(String tag, AccessibilityEvent event, AccessibilityNodeInfo node) {
        if (node == null) {
            return;
        }

        StringBuffer errorSb = new StringBuffer("");
        // One log line per node, listing event type (or "null" when there is no event), class,
        // view id, text and window id.
        errorSb.append("eventType: ").append(event == null ? "null" : event.getEventType()).append(", ");
        errorSb.append("getClassName(): ").append(node.getClassName()).append(", ");
        errorSb.append("getViewIdResourceName(): ").append(node.getViewIdResourceName()).append(", ");
        errorSb.append("getText(): ").append(node.getText()).append(", ");
        errorSb.append("getWindowId(): ").append(node.getWindowId()).append(", ");

        LogHandler.debug(errorSb.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        handler = null;
        LogHandler.debug("onDestroy::AutoClickADSkipService");
    }

    @Override
    public void onInterrupt() {// 当系统要中断此 service 返回的反馈时会调用
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
