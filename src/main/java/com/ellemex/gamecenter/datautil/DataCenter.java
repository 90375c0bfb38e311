/*
 * Holds the game center's in-memory app, gift and lottery data as one shared instance, loads it
 * from disk cache at startup and keeps it current from network-result messages. init must run
 * first: it allocates every collection, resets the paging flags and counters, subscribes to seven
 * network message ids and starts a background thread that reads the cached lists. getMessage
 * merges each incoming page into its list, sharing AppObject instances through a URL-keyed map via
 * addToAppMap, rewrites the matching cache file after a refresh, and sends a control message so
 * views redraw. Callers drive paging through the public networking, refresh, last and page-number
 * accessors, and getMessage resets them as responses arrive.
 */
package com.ellemex.gamecenter.datautil;

import android.content.Context;
import android.util.Log;

import com.ellemex.gamecenter.Global;
import com.ellemex.gamecenter.net.AppObject;
import com.ellemex.gamecenter.net.GiftObject;
import com.ellemex.gamecenter.net.LotteryObject;
import com.ellemex.gamecenter.net.NetHandler;
import com.ellemex.message.lib.BaseMessage;
import com.ellemex.message.lib.MessageCenter;
import com.ellemex.message.lib.MessageListenerDelegate;
import com.ellemex.message.lib.MessageWithObject;
import com.ellemex.packageutil.PackageUtil;

import exception.logcatch.LogTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Single listener for the network result messages; every getter hands out the live collection
 * rather than a copy, so callers and this class work on the same list and map instances.
 */
public class DataCenter implements MessageListenerDelegate {

    /**
     * Created lazily by getInstance and cleared by destory, so the first getInstance after destory
     * returns a fresh, uninitialised instance that needs init again.
     */
    private static DataCenter m_inst = null;
    private ArrayList<AppObject> m_app_obj_list;//数据vector
    private ArrayList<AppObject> m_perver_app_obj_list;//猜你喜欢数据
    private ArrayList<AppObject> m_big_img_obj_list;//大图列表数据
    private ArrayList<AppObject> m_perver_big_img_obj_list;//猜你喜欢大图列表数据
    /**
     * Keyed by AppObject URL; lists filled through addToAppMap or the cache reader hold the
     * instance stored here, so a field update made through copy shows in every list that
     * references that app.
     */
    private Map<String, AppObject> m_app_obj_map;
    /**
     * In this class the downloading and finished lists are filled only by readLocalCache;
     * otherwise they change through their accessors.
     */
    private ArrayList<AppObject> m_app_download_list;
    private ArrayList<AppObject> m_app_finish_list;
    private ArrayList<GiftObject> m_gift_list;
    /**
     * Keyed by the gift id converted to a string, so a later page can update the GiftObject
     * already stored instead of creating a second one.
     */
    private Map<String, GiftObject> m_gift_map;
    private ArrayList<LotteryObject> m_lot_list;
    /**
     * Keyed by lottery time as a string; the first record seen for a time stays in the map, while
     * every record received goes into m_lot_list.
     */
    private Map<String, LotteryObject> m_lot_map;
    /**
     * Apps read from the install cache, pruned at load to those for which
     * PackageUtil.checkPackageNeedInstall returns false.
     */
    private ArrayList<AppObject> m_install_list;
    /**
     * Cleared and rebuilt on every update-info message, so it only reflects the latest response.
     */
    private ArrayList<AppObject> m_app_update_info_list;

    /**
     * Paging state for the main and perver lists: networking marks a request in flight, refresh
     * means the next non-empty response replaces the list, and last marks that an empty page
     * arrived. For the main list getMessage only ever sets m_main_list_last to true; m_list_last
     * is only cleared.
     */
    private boolean m_main_list_last, m_list_networking, m_list_last, m_list_refresh, m_perver_networking, m_perver_refresh, m_perver_last;
    private boolean m_gift_list_networking;
    private boolean m_gift_list_refresh;
    private boolean m_gift_list_last;

    /**
     * Not allocated by init, so it stays null until setSearchAppObjList is called.
     */
    private ArrayList<AppObject> m_search_app_obj_list;
    /**
     * Next page number per list: init sets 1, a refresh response resets it to 1 and every
     * non-empty response then adds one, so right after a refresh it reads 2 and after one more
     * page it reads 3.
     */
    private int m_list_num;
    private int m_perver_list_num;
    private int m_gift_list_num;
    private int m_lot_list_num;

    private boolean m_lot_list_networking;
    private boolean m_lot_list_last;
    private boolean m_lot_list_refresh;

    /**
     * Set true by init right after the cache thread starts, not when it finishes; the end of
     * loading is signalled separately through NetHandler.id_load_finish.
     */
    private boolean datacenter_init = false;

    /**
     * Context from init, used by PackageUtil checks and the cache reader, including from the
     * reader thread; destory sets it to null.
     */
    private Context m_ctx;

    /**
     * Lazy creation with no locking; the constructor does nothing, so the instance is unusable
     * until init has allocated the collections.
     */
    public static DataCenter getInstance() {
        if (m_inst == null) {
            m_inst = new DataCenter();
        }
        return m_inst;
    }

    private DataCenter() {
    }

    public ArrayList<AppObject> getAppDownloadList() {
        return m_app_download_list;
    }

    public void setAppDownloadList(ArrayList<AppObject> m_app_download_list) {
        this.m_app_download_list = m_app_download_list;
    }

    public ArrayList<AppObject> getAppFinishList() {
        return m_app_finish_list;
    }

    public void setAppFinishList(ArrayList<AppObject> m_app_finish_list) {
        this.m_app_finish_list = m_app_finish_list;
    }

    public Map<String, AppObject> getAppObjMap() {
        return m_app_obj_map;
    }

    public void setAppObjMap(Map<String, AppObject> m_app_obj_map) {
        this.m_app_obj_map = m_app_obj_map;
    }

    public ArrayList<AppObject> getAppObjList() {
        return m_app_obj_list;
    }

    public void setAppObjList(ArrayList<AppObject> m_app_obj_list) {
        this.m_app_obj_list = m_app_obj_list;
    }

    public ArrayList<AppObject> getBigImgObjList() {
        return m_big_img_obj_list;
    }

    public void setBigImgObjList(ArrayList<AppObject> m_big_img_obj_list) {
        this.m_big_img_obj_list = m_big_img_obj_list;
    }

    /**
     * Scans the map values comparing getId with id and returns the first match, or null when none
     * matches; any exception, such as a null map after destory or a value with a null id, is
     * swallowed and also gives null.
     */
    public AppObject getObjById(String id) {
        try {
            Object[] key_arr = m_app_obj_map.keySet().toArray();
            for (int i = 0; i < m_app_obj_map.size(); i++) {
                if (m_app_obj_map.get(key_arr[i]).getId().equals(id)) {
                    return m_app_obj_map.get(key_arr[i]);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Drops the singleton reference and every collection, then unsubscribes from MessageCenter so
     * no further messages reach this object; the search list and the flags are left untouched.
     */
    public void destory() {
        m_ctx = null;
        m_inst = null;
        m_app_obj_list = null;
        m_perver_app_obj_list = null;
        m_big_img_obj_list = null;
        m_perver_big_img_obj_list = null;
        m_app_obj_map = null;
        m_app_download_list = null;
        m_app_finish_list = null;
        m_gift_list = null;
        m_gift_map = null;
        m_lot_list = null;
        m_lot_map = null;
        m_install_list = null;
        m_app_update_info_list = null;
        MessageCenter.getInstance().removeListener(this);
    }

    /**
     * Resets all state and subscribes to messages; calling it again replaces every collection with
     * a new empty one, so lists previously handed out by getters are no longer the ones this class
     * updates.
     */
    public void init(Context ctx) {
        android.util.Log.d("main", "DataCenter init");
        Global.g_is_datacenter_init = true;
        m_ctx = ctx;
        m_list_networking = false;
        m_list_refresh = false;
        m_list_last = false;
        m_main_list_last = false;
        m_gift_list_networking = false;
        m_gift_list_last = false;
        m_gift_list_refresh = false;
        m_perver_networking = false;
        m_perver_refresh = false;
        m_perver_last = false;
        // The lottery flags and page number go through their setters, which have the same effect
        // as the direct field writes around them.
        setLotListNetworking(false);
        setLotListLast(false);
        m_lot_list_refresh = false;

        m_list_num = 1;
        m_perver_list_num = 1;
        m_gift_list_num = 1;
        setLotListNum(1);

        // Every collection except the search list is allocated here; getMessage and the reader
        // thread assume these are non-null.
        m_app_obj_list = new ArrayList<AppObject>();
        m_perver_app_obj_list = new ArrayList<AppObject>();
        m_big_img_obj_list = new ArrayList<AppObject>();
        m_perver_big_img_obj_list = new ArrayList<AppObject>();
        m_app_obj_map = new HashMap<String, AppObject>();
        m_app_download_list = new ArrayList<AppObject>();
        m_app_finish_list = new ArrayList<AppObject>();
        m_gift_map = new HashMap<String, GiftObject>();
        m_gift_list = new ArrayList<GiftObject>();
        m_lot_list = new ArrayList<LotteryObject>();
        m_lot_map = new HashMap<String, LotteryObject>();
        m_install_list = new ArrayList<AppObject>();
        m_app_update_info_list = new ArrayList<AppObject>();

        // Registration happens before the cache read starts, so a network result can arrive and
        // modify the lists while the reader thread is still filling them.
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_APP_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_BIG_IMAGE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_PERVER_BIG_IMAGE");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_PERVER_APP_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_GIFT_LIST");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_LOTTERY_RECORD");
        MessageCenter.getInstance().registerListener(this, "MSG_GC_NET_GET_APP_UPDATE_INFO");
        // Must follow the allocation above, because the reader thread fills these collections in
        // place rather than replacing them.
        readLocalCache();
        datacenter_init = true;
    }

    @Override
    public void onListenerExit() {

    }

    /**
     * Dispatches on the message id; each branch casts the message to MessageWithObject and its
     * object to a list, so every registered id is expected to carry that payload.
     */
    @Override
    public void getMessage(BaseMessage message) {
        if (message.getMsgId().equals("MSG_GC_NET_GET_BIG_IMAGE") || message.getMsgId().equals("MSG_GC_NET_GET_PERVER_BIG_IMAGE")) {
            MessageWithObject msg = (MessageWithObject) message;
            ArrayList<AppObject> obj_list_tmp = ((ArrayList) msg.getObject());
            // An empty big-image response returns early without clearing, so the previous or
            // cached banner list stays on screen and no refresh message is sent.
            if (obj_list_tmp.size() == 0) {
                return;
            }
            // Big-image lists are always replaced wholesale, unlike the paged app lists, so no
            // refresh flag or page counter is involved.
            if (message.getMsgId().equals("MSG_GC_NET_GET_BIG_IMAGE")) {
                m_big_img_obj_list.clear();
            } else {
                m_perver_big_img_obj_list.clear();
            }
            for (int i = 0; i < obj_list_tmp.size(); i++) {
                AppObject app = obj_list_tmp.get(i);
                if (message.getMsgId().equals("MSG_GC_NET_GET_BIG_IMAGE")) {
                    // addToAppMap may return an existing instance instead of app, so the list
                    // receives the shared object for that URL.
                    m_big_img_obj_list.add(addToAppMap(app));
                } else {
                    m_perver_big_img_obj_list.add(addToAppMap(app));
                }

            }

            //写大图数据到缓存
            if (message.getMsgId().equals("MSG_GC_NET_GET_BIG_IMAGE")) {
                // The big-image cache is rewritten on every non-empty response, which keeps it in
                // step with what readLocalCache will load next time.
                File cacheFile = new File(DataSaveComment.bigImgAppPath);
                DataSaveUtil.appListWriter(cacheFile, m_big_img_obj_list);
            } else {
                File cacheFile = new File(DataSaveComment.perverBigImgAppPath);
                DataSaveUtil.appListWriter(cacheFile, m_perver_big_img_obj_list);
            }

            // Both big-image kinds reuse the same list-refresh control messages as the app lists.
            BaseMessage msgToSend = new BaseMessage();
            if (message.getMsgId().equals("MSG_GC_NET_GET_BIG_IMAGE")) {
                msgToSend.setMsgId("MSG_GC_CTRL_LIST_REFLASH");
            } else {
                msgToSend.setMsgId("MSG_GC_CTRL_PERVER_LIST_REFLASH");
            }
            MessageCenter.getInstance().sendMessage(msgToSend);

        } else if (message.getMsgId().equals("MSG_GC_NET_GET_APP_LIST") || message.getMsgId().equals("MSG_GC_NET_GET_PERVER_APP_LIST")) {
            MessageWithObject msg = (MessageWithObject) message;
            ArrayList<AppObject> obj_list_tmp = ((ArrayList) msg.getObject());
            // An empty page means the end of the list: it sets the last flag and clears networking
            // and refresh, leaves the list as it is and sends no refresh message.
            if (obj_list_tmp.size() == 0) {
                if (msg.getMsgId().equals("MSG_GC_NET_GET_APP_LIST")) {
                    m_main_list_last = true;
                    m_list_networking = false;
                    m_list_refresh = false;
                } else {
                    m_perver_last = true;
                    m_perver_networking = false;
                    m_perver_refresh = false;
                }
                return;
            } else {
                if (message.getMsgId().equals("MSG_GC_NET_GET_APP_LIST")) {
                    // On a refresh the old contents are cleared only once a non-empty page has
                    // arrived, so a failed or empty refresh keeps the current list.
                    if (m_list_refresh) {
                        m_app_obj_list.clear();
                        m_main_list_last = false;
                        m_list_last = false;
                    }
                } else {
                    if (m_perver_refresh) {
                        m_perver_app_obj_list.clear();
                        m_perver_last = false;
                    }
                }
            }

            // Each incoming app is appended after merging through addToAppMap; an app already in
            // the list from an earlier page is appended again as the same shared instance.
            for (int i = 0; i < obj_list_tmp.size(); i++) {
                AppObject app = obj_list_tmp.get(i);
                if (message.getMsgId().equals("MSG_GC_NET_GET_APP_LIST")) {
                    m_app_obj_list.add(addToAppMap(app));
                } else {
                    m_perver_app_obj_list.add(addToAppMap(app));
                }
            }

            if (msg.getMsgId().equals("MSG_GC_NET_GET_APP_LIST")) {
                // The cache file is rewritten only on a refresh response, so it holds the first
                // page; later pages appended without refresh are not persisted.
                if (m_list_refresh) {
                    File cache_file = new File(DataSaveComment.showAppPath);
                    DataSaveUtil.appListWriter(cache_file, m_app_obj_list);
                    m_list_refresh = false;
                    m_list_last = false;
                    m_list_num = 1;
                }
                // Runs after the reset above, so a refresh leaves the counter at 2 and each
                // following page adds one more.
                m_list_num++;
                m_list_networking = false;
            } else {
                if (m_perver_refresh) {
                    File cache_file = new File(DataSaveComment.perverAppPath);
                    DataSaveUtil.appListWriter(cache_file, m_perver_app_obj_list);
                    m_perver_refresh = false;
                    m_perver_last = false;
                    m_perver_list_num = 1;
                }
                m_perver_list_num++;
                m_perver_networking = false;
            }

            BaseMessage msgToSend = new BaseMessage();
            LogTools.Logd("main", "send list reflash message after get app list");
            if (msg.getMsgId().equals("MSG_GC_NET_GET_APP_LIST")) {
                msgToSend.setMsgId("MSG_GC_CTRL_LIST_REFLASH");
            } else {
                msgToSend.setMsgId("MSG_GC_CTRL_PERVER_LIST_REFLASH");
            }
            MessageCenter.getInstance().sendMessage(msgToSend);

        } else if (message.getMsgId().equals("MSG_GC_NET_GET_GIFT_LIST")) {
            // Gift pages follow the same refresh, last and page-number pattern as the app lists,
            // but merge through m_gift_map instead of addToAppMap.
            ArrayList<GiftObject> gift_obj_list_tmp = ((ArrayList) ((MessageWithObject) message).getObject());
            // An empty gift page sets the last flag and sends no refresh message, so the gift view
            // is not redrawn for it.
            if (gift_obj_list_tmp.size() == 0) {
                m_gift_list_networking = false;
                m_gift_list_last = true;
                m_gift_list_refresh = false;
            } else {

                // Only the list is cleared on refresh; m_gift_map keeps every gift seen, so later
                // pages reuse those objects.
                if (m_gift_list_refresh) {
                    m_gift_list.clear();
                }

                for (int i = 0; i < gift_obj_list_tmp.size(); i++) {
                    GiftObject gift = gift_obj_list_tmp.get(i);
                    // A known id updates the stored GiftObject through copy and appends that
                    // stored object, so without a refresh the same object can appear in the list
                    // more than once.
                    if (!m_gift_map.containsKey("" + gift.getId())) {
                        m_gift_map.put("" + gift.getId(), gift);
                        m_gift_list.add(gift);
                    } else {
                        GiftObject g_tmp = m_gift_map.get("" + gift.getId());
                        g_tmp.copy(gift);
                        m_gift_list.add(g_tmp);
                    }
                }

                // The gift cache is written only on a refresh response, then the page number is
                // reset to 1 and immediately incremented below to 2.
                if (m_gift_list_refresh) {
                    File cache_file = new File(DataSaveComment.giftListPath);
                    DataSaveUtil.giftListWriter(cache_file, m_gift_list);
                    m_gift_list_refresh = false;
                    m_gift_list_num = 1;
                    m_gift_list_last = false;
                }

                m_gift_list_num++;
                m_gift_list_networking = false;

                BaseMessage msgRefresh = new BaseMessage();
                msgRefresh.setMsgId("MSG_GC_CTRL_DOWNLAD_GIFT_REFLESH");
                MessageCenter.getInstance().sendMessage(msgRefresh);
            }
        } else if (message.getMsgId().equals("MSG_GC_NET_GET_LOTTERY_RECORD")) {
            ArrayList<LotteryObject> lot_obj_list_tmp = ((ArrayList) ((MessageWithObject) message).getObject());
            // Unlike the gift branch, an empty lottery page still sends the refresh message, so
            // the view is redrawn after the last page arrives.
            if (lot_obj_list_tmp.size() == 0) {
                setLotListNetworking(false);
                setLotListLast(true);
                m_lot_list_refresh = false;

                BaseMessage msgTmp = new BaseMessage();
                msgTmp.setMsgId("MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH");
                MessageCenter.getInstance().sendMessage(msgTmp);
            } else {

                // Only the list is cleared; m_lot_map keeps earlier records keyed by time.
                if (m_lot_list_refresh) {
                    m_lot_list.clear();
                }

                for (int i = 0; i < lot_obj_list_tmp.size(); i++) {
                    LotteryObject lot = lot_obj_list_tmp.get(i);
                    // A record whose time is already in the map is not stored there again, but it
                    // is still appended to the list below.
                    if (!m_lot_map.containsKey(lot.getLotteryTime() + "")) {
                        m_lot_map.put(lot.getLotteryTime() + "", lot);
                    }
                    m_lot_list.add(lot);
                }

                // The lottery cache holds only the first page after a refresh; then the page
                // number goes to 1 and is bumped to 2 below.
                if (m_lot_list_refresh) {
                    File cache_file = new File(DataSaveComment.lotListPath);
                    DataSaveUtil.lotListWriter(cache_file, m_lot_list);
                    m_lot_list_refresh = false;
                    setLotListNum(1);
                    setLotListLast(false);
                }

                setLotListNum(getLotListNum() + 1);
                setLotListNetworking(false);

                BaseMessage msgTmp = new BaseMessage();
                msgTmp.setMsgId("MSG_GC_NET_GET_LOTTERY_RECORD_REFRESH");
                MessageCenter.getInstance().sendMessage(msgTmp);
            }

            //更新APP更新信息列表
        } else if (message.getMsgId().equals("MSG_GC_NET_GET_APP_UPDATE_INFO")) {
            // Unlike the other branches this one checks for a null payload; null or empty leaves
            // the update list empty after the clear and sends no message.
            ArrayList<AppObject> tmpList = (ArrayList<AppObject>) ((MessageWithObject) message).getObject();
            m_app_update_info_list.clear();
            if (tmpList != null && tmpList.size() > 0) {
                for (int i = 0; i < tmpList.size(); i++) {
                    AppObject obj = tmpList.get(i);
                    // A URL not yet known is stored as the incoming object; a known URL has the
                    // incoming fields copied into the stored instance, so other lists holding it
                    // see the change.
                    if (!m_app_obj_map.containsKey(obj.getUrl())) {
                        // Status 5 is set when checkPackageNeedInstall returns false; otherwise,
                        // if PackageUtil.isNeedUpdate is true, 3 is set when an apk named after
                        // the app id exists under basePath and 4 when it does not. If neither
                        // condition holds, the status is left as it was.
                        if (!PackageUtil.checkPackageNeedInstall(m_ctx, obj.getPackageName(), obj.getVersion())) {
                            obj.setAppStatus(5);
                        } else if (PackageUtil.isNeedUpdate()) {
                            File file = new File(DataSaveComment.basePath + File.separator + obj.getId() + ".apk");
                            if (file.exists()) {
                                obj.setAppStatus(3);
                            } else {
                                obj.setAppStatus(4);
                            }
                        }
                        // Stored in the shared map before being added to the update list, so later
                        // addToAppMap calls for the same URL merge into this instance.
                        m_app_obj_map.put(obj.getUrl(), obj);
                        for (int j = 0; j < m_app_update_info_list.size(); j++) {
                            if (m_app_update_info_list.get(j).equals(obj)) {
                            }
                        }
                        m_app_update_info_list.add(obj);
                    } else {
                        // The copy happens before the status checks, so the package name and
                        // version tested are the freshly received ones.
                        AppObject tmp = m_app_obj_map.get(obj.getUrl());
                        tmp.copy(obj);
                        if (!PackageUtil.checkPackageNeedInstall(m_ctx, tmp.getPackageName(), tmp.getVersion())) {
                            tmp.setAppStatus(5);
                        } else if (PackageUtil.isNeedUpdate()) {
                            File file = new File(DataSaveComment.basePath + File.separator + tmp.getId() + ".apk");
                            if (file.exists()) {
                                tmp.setAppStatus(3);
                            } else {
                                tmp.setAppStatus(4);
                            }
                        }

                        for (int j = 0; j < m_app_update_info_list.size(); j++) {
                            if (m_app_update_info_list.get(j).equals(tmp)) {
                            }
                        }
                        m_app_update_info_list.add(tmp);
                    }
                }

                // Sends the update count and the name of the first app; the list has at least one
                // entry here, because every element of a non-empty tmpList is added to it.
                MessageWithObject msgWithObj = new MessageWithObject();
                msgWithObj.setMsgId("MSG_GC_CTRL_GET_APP_UPDATE_INFO");
                Map<String, String> up_map = new HashMap<String, String>();
                up_map.put("updateNum", m_app_update_info_list.size() + "");
                up_map.put("updateFirstGame", m_app_update_info_list.get(0).getName());
                msgWithObj.setObject(up_map);
                MessageCenter.getInstance().sendMessage(msgWithObj);
            }
        }
    }

    /**
     * Merges obj into the URL-keyed map and returns the instance callers should store: obj itself
     * for a new URL, or the existing object after copying obj into it, so each URL maps to one
     * shared AppObject. Status is 5 when checkPackageNeedInstall returns false, else 4 when
     * isNeedUpdate is true; unlike the update-info branch, it never checks for a local apk file or
     * sets 3.
     */
    public AppObject addToAppMap(AppObject obj) {
        if (!m_app_obj_map.containsKey(obj.getUrl())) {
            if (!PackageUtil.checkPackageNeedInstall(m_ctx, obj.getPackageName(), obj.getVersion())) {
                obj.setAppStatus(5);
            } else if (PackageUtil.isNeedUpdate()) {
                obj.setAppStatus(4);
            }
            m_app_obj_map.put(obj.getUrl(), obj);
        } else {
            // Returning the old instance rather than obj is what keeps every list that already
            // references this app in step with the new data.
            AppObject oldObj = m_app_obj_map.get(obj.getUrl());
            oldObj.copy(obj);
            obj = oldObj;
            if (!PackageUtil.checkPackageNeedInstall(m_ctx, obj.getPackageName(), obj.getVersion())) {
                obj.setAppStatus(5);
            } else if (PackageUtil.isNeedUpdate()) {
                obj.setAppStatus(4);
            }
        }
        return obj;
    }

    /**
     * getMessage only ever clears networking and refresh and init sets every flag to false, so
     * within this class these setters are the only way to raise them before a request.
     */
    public boolean isListNetworking() {
        return m_list_networking;
    }

    public void setListNetworking(boolean m_list_networking) {
        this.m_list_networking = m_list_networking;
    }

    public boolean isListRefresh() {
        return m_list_refresh;
    }

    public void setListRefresh(boolean m_list_refresh) {
        this.m_list_refresh = m_list_refresh;
    }

    public boolean isPerverRefresh() {
        return m_perver_refresh;
    }

    public void setPerverRefresh(boolean m_perver_refresh) {
        this.m_perver_refresh = m_perver_refresh;
    }

    public boolean isPerverNetworking() {
        return m_perver_networking;
    }

    public void setPerverNetworking(boolean m_perver_networking) {
        this.m_perver_networking = m_perver_networking;
    }

    public boolean isListLast() {
        return m_list_last;
    }

    public void setListLast(boolean m_list_last) {
        this.m_list_last = m_list_last;
    }

    public boolean isGiftListLast() {
        return m_gift_list_last;
    }

    public void setGiftListLast(boolean m_gift_list_last) {
        this.m_gift_list_last = m_gift_list_last;
    }

    public boolean isPerverLast() {
        return m_perver_last;
    }

    public void setPerverLast(boolean m_perver_last) {
        this.m_perver_last = m_perver_last;
    }

    public int getPerverListNum() {
        return m_perver_list_num;
    }

    public void setPerverListNum(int m_perver_list_num) {
        this.m_perver_list_num = m_perver_list_num;
    }

    /**
     * Page counters are read by callers to choose the next page; getMessage advances them only on
     * non-empty responses.
     */
    public int getListNum() {
        return m_list_num;
    }

    public void setListNum(int m_list_num) {
        this.m_list_num = m_list_num;
    }

    public ArrayList<GiftObject> getGiftList() {
        return m_gift_list;
    }

    public void setGiftList(ArrayList<GiftObject> m_gift_list) {
        this.m_gift_list = m_gift_list;
    }

    public Map<String, GiftObject> getGiftmap() {
        return m_gift_map;
    }

    public void setGiftmap(Map<String, GiftObject> m_gift_map) {
        this.m_gift_map = m_gift_map;
    }

    public boolean isGiftListNetworking() {
        return m_gift_list_networking;
    }

    public void setGiftListNetworking(boolean m_gift_list_networking) {
        this.m_gift_list_networking = m_gift_list_networking;
    }

    public int getGiftListNum() {
        return m_gift_list_num;
    }

    public void setGiftListNum(int m_gift_list_num) {
        this.m_gift_list_num = m_gift_list_num;
    }

    public boolean isGiftListRefresh() {
        return m_gift_list_refresh;
    }

    public void setGiftListRefresh(boolean m_gift_list_refresh) {
        this.m_gift_list_refresh = m_gift_list_refresh;
    }

    public ArrayList<LotteryObject> getLotList() {
        return m_lot_list;
    }

    public void setLotList(ArrayList<LotteryObject> m_lot_list) {
        this.m_lot_list = m_lot_list;
    }

    public boolean isLotListNetworking() {
        return m_lot_list_networking;
    }

    public void setLotListNetworking(boolean m_lot_list_networking) {
        this.m_lot_list_networking = m_lot_list_networking;
    }

    public boolean isLotListLast() {
        return m_lot_list_last;
    }

    public void setLotListLast(boolean m_lot_list_last) {
        this.m_lot_list_last = m_lot_list_last;
    }

    public int getLotListNum() {
        return m_lot_list_num;
    }

    public void setLotListNum(int m_lot_list_num) {
        this.m_lot_list_num = m_lot_list_num;
    }

    public boolean isLotListRefresh() {
        return m_lot_list_refresh;
    }

    public void setLotListRefresh(boolean m_lot_list_refresh) {
        this.m_lot_list_refresh = m_lot_list_refresh;
    }

    public boolean isMainListLast() {
        return m_main_list_last;
    }

    public void setMainListLast(boolean m_main_list_last) {
        this.m_main_list_last = m_main_list_last;
    }

    public ArrayList<AppObject> getSearchAppObjList() {
        return m_search_app_obj_list;
    }

    public void setSearchAppObjList(ArrayList<AppObject> m_search_app_obj_list) {
        this.m_search_app_obj_list = m_search_app_obj_list;
    }

    /**
     * Deep copies the list by Java serialization round-trip through a byte array, so the result
     * shares no AppObject instances with src or the URL map; it throws if any element is not
     * Serializable.
     */
    public ArrayList<AppObject> deepCopyApp(ArrayList<AppObject> src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(src);

        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream in = new ObjectInputStream(byteIn);
        @SuppressWarnings("unchecked")
        ArrayList<AppObject> dest = (ArrayList<AppObject>) in.readObject();
        return dest;
    }

    /**
     * Same serialization round-trip as deepCopyApp, applied to a gift list.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<GiftObject> deepCopyGift(ArrayList<GiftObject> src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(src);

        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream in = new ObjectInputStream(byteIn);
        return (ArrayList<GiftObject>) in.readObject();
    }

    public ArrayList<AppObject> getInstallList() {
        return m_install_list;
    }

    public void setInstallList(ArrayList<AppObject> m_install_list) {
        this.m_install_list = m_install_list;
    }

    /**
     * True once init has run, even while the background cache read may still be in progress.
     */
    public boolean isDatacenterInit() {
        return datacenter_init;
    }

    public void setDatacenterInit(boolean datacenter_init) {
        this.datacenter_init = datacenter_init;
    }

    public ArrayList<AppObject> getPerverBigImgObjList() {
        return m_perver_big_img_obj_list;
    }

    public void setPerverBigImgObjList(ArrayList<AppObject> m_perver_big_img_obj_list) {
        this.m_perver_big_img_obj_list = m_perver_big_img_obj_list;
    }

    public ArrayList<AppObject> getPerverAppObjList() {
        return m_perver_app_obj_list;
    }

    public void setPerverAppObjList(ArrayList<AppObject> m_perver_app_obj_list) {
        this.m_perver_app_obj_list = m_perver_app_obj_list;
    }

    public ArrayList<AppObject> getAppUpdateInfoList() {
        return m_app_update_info_list;
    }

    public void setAppUpdateInfoList(ArrayList<AppObject> m_app_update_info_list) {
        this.m_app_update_info_list = m_app_update_info_list;
    }

    /**
     * Loads every cached list on a new thread so init returns at once; the files are read in a
     * fixed order and only after all of them does it post NetHandler.id_load_finish. App lists are
     * merged through m_app_obj_map, so apps present in several caches end up as shared instances.
     */
    public void readLocalCache() {

        Thread myThread = new Thread(new Runnable() {

            @Override
            public void run() {

                android.util.Log.i("main", "new Thread for read file");
                // Missing cache files are only logged; the matching list simply stays empty.
                File cache_file_bigimg = new File(DataSaveComment.bigImgAppPath);
                if (cache_file_bigimg.exists()) {
                    DataSaveUtil.appListReader(m_ctx, m_app_obj_map, m_big_img_obj_list, cache_file_bigimg);
                } else {
                    LogTools.Logd("main", "bigImgAppPath is not exists");
                }

                File cache_file_perverbigimg = new File(
                        DataSaveComment.perverBigImgAppPath);
                if (cache_file_perverbigimg.exists()) {
                    DataSaveUtil.appListReader(m_ctx, m_app_obj_map, m_perver_big_img_obj_list, cache_file_perverbigimg);
                } else {
                    LogTools.Logd("main", "perverBigImgAppPath is not exists");
                }


                File cache_file = new File(DataSaveComment.showAppPath);
                if (cache_file.exists()) {
                    DataSaveUtil.appListReader(m_ctx, m_app_obj_map, m_app_obj_list, cache_file);
                } else {
                    LogTools.Logd("main", "showAppPath is not exists");
                }

                File cache_file_perverapp = new File(DataSaveComment.perverAppPath);
                if (cache_file_perverapp.exists()) {
                    DataSaveUtil.appListReader(m_ctx, m_app_obj_map, m_perver_app_obj_list, cache_file_perverapp);
                } else {
                    LogTools.Logd("main", "perverAppPath is not exists");
                }

                //获取下载列表
                File cache_file2 = new File(DataSaveComment.downloadingAppPath);
                if (cache_file2.exists()) {
                    DataSaveUtil.appListReader(m_ctx, m_app_obj_map, m_app_download_list, cache_file2);
                } else {
                    LogTools.Logd("main", "downloadingAppPath is not exists");
                }
                // Every cached download is set to status 2 after loading, whatever status it had
                // when saved.
                if (m_app_download_list != null) {
                    for (int i = 0; i < m_app_download_list.size(); i++) {
                        m_app_download_list.get(i).setAppStatus(2);
                    }
                }


                //获取完成列表
                File cache_file3 = new File(DataSaveComment.finishAppPath);
                if (cache_file3.exists()) {
                    DataSaveUtil.appListReader(m_ctx, m_app_obj_map, m_app_finish_list, cache_file3);
                } else {
                    Log.d("main", "finishAppPath is not exists");
                }
                // Drops finished entries whose apk is gone from basePath, except packages whose
                // name contains the prefix checked below; i is decremented after each removal so
                // the element shifted into that slot is not skipped.
                if (m_app_finish_list != null && m_app_finish_list.size() > 0) {
                    for (int i = 0; i < m_app_finish_list.size(); i++) {
                        AppObject obj = m_app_finish_list.get(i);
                        File obj_file = new File(DataSaveComment.basePath + "/" + obj.getId() + ".apk");
                        if (!obj_file.exists() && !obj.getPackageName().contains("com.ellemex.gamecenter")) {
                            m_app_finish_list.remove(i);
                            i--;
                        }
                    }
                }

                // Only the install and lottery reads are wrapped in try blocks, so an exception
                // there is logged and loading continues.
                File cache_file4 = new File(DataSaveComment.installListPath);
                try {
                    if (cache_file4.exists()) {
                        DataSaveUtil.appListReader(m_ctx, m_app_obj_map,
                                m_install_list, cache_file4);
                    } else {
                        Log.d("main", "installListPath is not exists");
                    }
                } catch (Exception e) {
                    Log.w("Exception", "m_install_list is not exists");
                }

                // Entries for which checkPackageNeedInstall returns true are removed from the
                // install list; for the rest, any leftover apk is deleted and entries with the
                // same id are removed from the finished list.
                if (m_install_list != null && m_install_list.size() > 0) {
                    for (int i = 0; i < m_install_list.size(); i++) {
                        AppObject obj = m_install_list.get(i);
                        if (PackageUtil.checkPackageNeedInstall(m_ctx, obj.getPackageName(), obj.getVersion())) {
                            m_install_list.remove(i);
                            i--;
                        } else {
                            File obj_file = new File(DataSaveComment.basePath + "/" + obj.getId() + ".apk");
                            if (obj_file.exists()) {
                                DataSaveUtil.deleteDir(obj_file);
                                for (int j = 0; j < m_app_finish_list.size(); j++) {
                                    if (m_app_finish_list.get(j).getId().equals(obj.getId())) {
                                        m_app_finish_list.remove(j);
                                    }
                                }
                            }
                        }
                    }
                }
                // Gifts are read after the app lists and merged into m_gift_map, matching how
                // getMessage keys gifts by id.
                File cache_file5 = new File(DataSaveComment.giftListPath);
                if (cache_file5.exists()) {
                    DataSaveUtil.giftListReader(m_gift_map, m_gift_list, cache_file5);
                } else {
                    Log.d("main", "giftListPath is not exists");
                }

                File cache_file6 = new File(DataSaveComment.lotListPath);
                try {
                    if (cache_file6.exists()) {
                        DataSaveUtil.lotListReader(m_lot_map, m_lot_list, cache_file6);
                    } else {
                        Log.d("main", "logListPath is not exists");
                    }
                } catch (Exception e) {
                    Log.w("Exception", "lotList is not exists");
                }


                // Signals completion only after every cache file has been handled; NetHandler is
                // created on this worker thread.
                NetHandler handler = new NetHandler();
                handler.sendEmptyMessage(NetHandler.id_load_finish);
            }
        });

        myThread.start();
    }
}
