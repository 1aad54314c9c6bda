/*
 * Picks up to ten random photos from a user's album and loads each one synchronously through
 * Universal Image Loader. It then posts the paths that loaded as event 102. run() uses photos
 * already stored in PhotoAlbumDao when there are any; otherwise it subscribes to event 106 and
 * preloads from that event's photo list on a long-task thread. In both cases it also issues a
 * fresh album request for the user.
 */
package com.quavovo.hsing.request;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.PhotoAlbumDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.model.Photo;

import java.util.ArrayList;
import java.util.Random;

public class PhotoSampler implements Runnable, EventSubscriber {
    private EventMessage request;
    private int userId;

    private DisplayImageOptions displayOptions;
    private ImageSize imageSize;

    public PhotoSampler(int contactId) {
        userId = contactId;
        // payloadH and data start as the contact id; preloadPhotos later replaces data with the
        // list of loaded URIs before posting.
        request = new EventMessage(102);
        request.payloadH = contactId;
        request.data = contactId;

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Decoded bitmaps are kept out of the memory cache while the files go to the disk cache;
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = builder.build();

        // With EXACTLY scaling this target decodes a 1x1 bitmap; the result is only checked for
        // null, so the call mainly fetches the image into the disk cache.
        imageSize = new ImageSize(1, 1);
    }

    @Override
    public void run() {
        ArrayList<Photo> localPhotos =
                PhotoAlbumDao.getInstance(HSingApplication.getInstance()).getPhotosByUid(userId);
        // null means no local record; an empty non-null list reaches preloadPhotos, which samples
        // nothing and posts nothing.
        if (localPhotos != null) {
            preloadPhotos(localPhotos);
        } else {
            EventBus.getInstance().register(this, new int[]{106});
        }

        // Runs whether or not local photos were found, so the album is requested even when a local
        // copy was preloaded.
        new GetAlbumPhotoTask(userId, 0 ,0).getAlbumPhoto();
    }

    @Override
    public void onEvent(EventMessage message) {
        if (message.code == 106) {
            // Unregisters on the first 106 message whether or not it succeeded, so only one reply
            // is handled.
            EventBus.getInstance().unregister(this);
            if (message.success) {
                final ArrayList<Photo> photos = (ArrayList<Photo>) message.data;
                if (photos != null && photos.size() != 0) {
                    // loadImageSync blocks on each download, so preloading goes to the long-task
                    // pool.
                    ThreadPoolManager.getInstance().executeLong(new Runnable() {
                        @Override
                        public void run() {
                            preloadPhotos(photos);
                        }
                    });
                }
            }
        }
    }

    private void preloadPhotos(ArrayList<Photo> photos) {
        Random random = new Random();
        ArrayList<Integer> sampler = new ArrayList<Integer>();
        int index;
        boolean found;
        // 随机选取最多10张不重复的照片
        while (sampler.size() < 10 && sampler.size() < photos.size()) {
            index = random.nextInt(photos.size());
            found = false;
            for (Integer i : sampler) {
                if (index == i) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                sampler.add(index);
            }
        }

        String uri;
        Bitmap bitmap;
        ArrayList<String> drawBmps = new ArrayList<String>();
        for (Integer i : sampler) {
            uri = photos.get(i).path;
            bitmap = ImageLoader.getInstance().loadImageSync(uri, imageSize, displayOptions);

            if (bitmap != null) {
                drawBmps.add(uri);
            }
        }
        // If no image loaded, no event is posted at all.
        if (drawBmps.size() > 0) {
            request.data = drawBmps;
            EventBus.getInstance().post(request);
        }
    }
}
