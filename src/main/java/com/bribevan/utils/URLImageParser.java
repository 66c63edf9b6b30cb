package com.bribevan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.bribevan.net.InternetOperations;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Image getter for Html.fromHtml on a mail body: each &lt;img src&gt; gets an empty placeholder at
 * once, the picture is fetched from the server with the logged-in client (a src without a host is
 * taken relative to the server), and the text is set again so the layout takes the image's size.
 */
public class URLImageParser implements Html.ImageGetter {
    private TextView mContainer;
    private Context mContext;

    public URLImageParser(TextView container, Context context) {
        this.mContainer = container;
        this.mContext = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        URLDrawable drawable = new URLDrawable();
        drawable.setBounds(0, 0, 1, 1);
        new ImageGetterTask(drawable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
        return drawable;
    }

    /**
     * Stands in the text for the image until it arrives, then draws it.
     */
    static class URLDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    private class ImageGetterTask extends AsyncTask<String, Void, Drawable> {
        private URLDrawable mUrlDrawable;

        ImageGetterTask(URLDrawable urlDrawable) {
            this.mUrlDrawable = urlDrawable;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String source = params[0];
            if (source == null || source.length() == 0) {
                return null;
            }
            try {
                InternetOperations net = InternetOperations.getInstance();
                HttpResponse resp;
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    resp = net.getClient().execute(new HttpGet(source), net.getMhttpcontext());
                } else {
                    HttpGet get = new HttpGet(source.startsWith("/") ? source : "/" + source);
                    resp = net.getClient().execute(net.getmHost(), get, net.getMhttpcontext());
                }
                HttpEntity entity = resp.getEntity();
                Bitmap bitmap = null;
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
                    bitmap = BitmapFactory.decodeStream(entity.getContent());
                }
                if (entity != null) {
                    entity.consumeContent();
                }
                return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result == null) {
                return;
            }
            int width = result.getIntrinsicWidth();
            int height = result.getIntrinsicHeight();
            // A picture wider than the text area is scaled down to fit it.
            int max = mContainer.getWidth() - mContainer.getPaddingLeft() - mContainer.getPaddingRight();
            if (max > 0 && width > max) {
                height = height * max / width;
                width = max;
            }
            result.setBounds(0, 0, width, height);
            mUrlDrawable.drawable = result;
            mUrlDrawable.setBounds(0, 0, width, height);
            mContainer.setText(mContainer.getText());
        }
    }
}
