/*
 * Keeps a singleton catalog of active cars from the server and makes sure the user's current car
 * has its animation atlas on disk. loadActiveCars fills activeCars by car id, giving each item a
 * task id from nextTaskId, and then calls fetchUserCars. fetchUserCars looks up the user's car and
 * calls getAtlasFile, which returns an existing .atlas file or starts a zip download.
 * taskIdToCarId links each download back to its car, and onFinished either unzips on a pool thread
 * or downloads again. A failed list request starts a thread running run(), which waits ten seconds
 * and loads again.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.zip.ZipUtil;
import com.quavovo.hsing.model.ActiveCarsItem;
import com.quavovo.hsing.model.GiftResInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader.DownloadListener;

import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarResourceManager implements DownloadListener,Runnable {
    private static volatile CarResourceManager instance;
    private HashMap<Integer,ActiveCarsItem> activeCars;
    /**
     * Holds a task id only while its download is in flight; getAtlasFile checks it to avoid
     * starting a second download for the same car.
     */
    private HashMap<Long,Integer> taskIdToCarId;
    /**
     * Seeded from the clock and incremented per item, so every item loaded gets a distinct task
     * id.
     */
    private long nextTaskId = System.currentTimeMillis();

    /**
     * Shared by all retry threads. run() decrements it before checking, so the values 3, 2, 1 and
     * 0 each allow one more load, and the fifth retry thread stops.
     */
    private int retryCount = 4;
    private CarResourceManager(){
        activeCars = new HashMap<Integer, ActiveCarsItem>();
        taskIdToCarId = new HashMap<Long, Integer>();
    }

    private void fetchUserCars(){
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("action", "car.getUserUsingCar");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "car.GetUserCars", ApiClient.HttpMethod.GET, params, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body, int requestId, Object extra) {
                if(code == 200){
                    try {
                        JSONObject json = new JSONObject(body);
                        if(ResponseParser.hasNoCode(json)){
                            // Only the first entry of response_data is used, and an empty array
                            // throws JSONException, which is caught and logged. getAtlasFile is
                            // called for its download side effect; its result is ignored.
                            final JSONArray dataArray = json.getJSONArray("response_data");
                            JSONObject jsonObject = dataArray.getJSONObject(0);
                            int id = jsonObject.getInt("id");
                            getAtlasFile(id);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }, 0, null);
    }

    @Override
    public void run() {
        try {
            // Runs on its own thread, so sleeping ten seconds delays the retry without blocking
            // the caller.
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        retryCount --;
        if(retryCount >= 0){
            loadActiveCars();
        }
    }

    public static CarResourceManager getInstance(){
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if(instance == null){
            synchronized (CarResourceManager.class){
                if(instance == null){
                    instance = new CarResourceManager();
                }
            }
        }
        return instance;
    }

    public void loadActiveCars(){
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("action", "car.GetActiveCars");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "car.GetActiveCars", ApiClient.HttpMethod.GET, params, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body, int requestId, Object extra) {
                if(code == 200){
                    try {
                        JSONObject json = new JSONObject(body);
                        // Success means response_status carries no code field; only then are the
                        // cars stored and the user's car fetched.
                        if(!json.getJSONObject("response_status").has("code")){
                            JSONArray dataArray = json.getJSONObject("response_data").getJSONArray("list");

                            for(int i = 0; i < dataArray.length(); i++){
                                ActiveCarsItem item = new ActiveCarsItem();
                                JSONObject jsonObject = dataArray.getJSONObject(i);
                                item.setId(jsonObject.getInt("id"));
                                item.setUrl(jsonObject.getString("animation_url"));
                                item.setTaskId(nextTaskId++);
                                // An item with the same id replaces the earlier one, so a reload
                                // refreshes its url and gives it a new task id.
                                activeCars.put(item.getId(), item);
                            }
                            fetchUserCars();
                        } else {//没有餐车获取成功，开始重试
                            // An error code or a non-200 response retries through run() on a new
                            // thread; a parse exception is only logged and does not retry.
                            Thread thread = new Thread(CarResourceManager.this);
                            thread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Thread thread = new Thread(CarResourceManager.this);
                    thread.start();
                }
            }
        }, 0, null);
    }

    /**
     * Returns the atlas file for carId once it has been unpacked. Returns null for an unknown car,
     * or while a download is being started or is still running.
     */
    public File getAtlasFile(Integer carId){
        if(activeCars.containsKey(carId)){
            ActiveCarsItem item = activeCars.get(carId);
            int resId = carId;
            //判断本地是否存在资源文件
            String dirName = item.getUrl().substring(0, item.getUrl().lastIndexOf(".zip")).replaceAll("/", "_");
            File file = new File(FileUtils.getResDir() + resId + "/" + dirName);
            //寻找存在的文件
            if(file.exists()){
                File[] files = file.listFiles();
                for(File file1 : files){
                    // The first file whose name contains ".atlas" is returned; if there are
                    // several, the listing order decides.
                    if(file1.getName().contains(".atlas")){
                        return file1;
                    }
                }
            }
            if(!taskIdToCarId.containsKey(item.getTaskId())){
                taskIdToCarId.put(item.getTaskId(), item.getId());
                DownloadManager manager = DownloadManager.getInstance();
                // The zip is saved as "<carId>.zip" inside the same folder that is later searched
                // for the atlas.
                manager.downloadFile(item.getUrl(), item.getTaskId(), resId + ".zip", file.getPath(), this, true, false, null, false);
            }
        }
        return null;
    }

    public GiftResInfo getGiftResInfo(int resId){
        File file = getAtlasFile(resId);
        if(file != null){
            GiftResInfo giftResInfo = new GiftResInfo();
            giftResInfo.setResId(resId);
            // The info carries the atlas's folder and its file name without ".atlas", so
            // "car.atlas" gives "car".
            giftResInfo.setPath(file.getParent());
            giftResInfo.setFileName(file.getName().replace(".atlas", ""));
            return giftResInfo;
        }
        return null;
    }

    public boolean hasCar(int carId){
        return activeCars.containsKey(carId);
    }

    @Override
    public void onProgress(long taskId, long bytesReceived, long totalBytesExpected, String contentDisposition) {

    }

    @Override
    public void onFinished(long taskId, int statusCode, long elapsedMillis, String errMsg) {
        // Unboxing the map value requires that getAtlasFile registered this taskId. Status 0
        // clears the entry, while status 1 keeps it and reuses the same task id for the new
        // download.
        final int carId = taskIdToCarId.get(taskId);
        ActiveCarsItem item = activeCars.get(carId);
        String dirName = item.getUrl().substring(0, item.getUrl().lastIndexOf(".zip")).replaceAll("/", "_");
        final File file = new File(FileUtils.getResDir() + carId + "/" + dirName);
        switch (statusCode){
            //下载完成，解压
            case 0:
                taskIdToCarId.remove(taskId);

                // Unzips into the folder getAtlasFile searches, so the next call finds the .atlas
                // file.
                unzipCarFile(file.getPath()+"/"+carId + ".zip",file.getPath());
                break;
            //下载失败，重新下载
            case 1:
                DownloadManager manager = DownloadManager.getInstance();
                manager.downloadFile(item.getUrl(), item.getTaskId(), carId + ".zip", file.getPath(), this, true, false, null, false);
                break;
        }
    }

    /**
     * 解压餐车压缩包
     */
    private void unzipCarFile(final String zipPath,final String destDir){
        ThreadPoolManager mgr = ThreadPoolManager.getInstance();
        mgr.executeShort(new Runnable() {
            @Override
            public void run() {
                try {
                    // After a successful unzip, the zip and its ".temp" companion are deleted; if
                    // unzipping throws, both are left and the error is logged.
                    ZipUtil.unzip(zipPath,destDir);
                    File file =  new File(zipPath);
                    if(file.exists()){
                        file.delete();
                    }
                    File tempFile = new File(zipPath+".temp");
                    if(tempFile.exists())
                        tempFile.delete();
                } catch (Exception e) {
                    L.e(getClass().getName(),"-----解压失败----");
                    e.printStackTrace();
                }
            }
        });
    }

}
