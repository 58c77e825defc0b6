/*
 * Builds a square share image of the current board and shares it through a chooser of
 * image-capable apps. ShareImageTask drives the flow: it shows a progress dialog, renders the
 * board with drawShareBitmap, has saveShareImage write it as a PNG into the cache directory and
 * turn it into a FileProvider URI, then hands that URI to shareImage, which builds one targeted
 * send intent per app. The static cachedShareUri is shared by all tasks; a task reuses it if set
 * and clears it when finished.
 */
package com.obmeto.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.GameConstants;
import com.obmeto.customComponents.BorderGrid;
import com.obmeto.board.BoardView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShareHelper
{
    /**
     * Set during a task's background step and reset to null in onPostExecute, so each share run
     * normally renders a fresh image.
     */
    public static Uri cachedShareUri;


    public ShareHelper()
    {
    }


    /**
     * Any exception while drawing, writing or building the URI returns null, which the task treats
     * as a share error.
     */
    public static Uri saveShareImage(Context context, int size, int screenHeight, String fileName)
    {
        Bitmap image = null;

        try
        {
            File cachePath = null;
            image = drawShareBitmap(context, size, screenHeight);

            cachePath = new File(context.getCacheDir(), fileName);

            //save image to cache; the stream is closed even when writing throws
            try (FileOutputStream stream = new FileOutputStream(cachePath))
            {
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }

            // The bitmap is recycled once written, so callers get only the file URI, never the
            // pixels.
            if(image != null && !image.isRecycled())
            {
                image.recycle();
            }

            // Uses the app's package name as the FileProvider authority, so a provider with that
            // authority must be declared for this to succeed.
            return FileProvider.getUriForFile(context, context.getPackageName(), cachePath);
        }
        catch(Exception ioex)
        {
            return null;
        }
    }


    /**
     * Draws in this order: the border grid sized to the whole square, the board's pieces, the
     * share background on top wherever it is opaque, then the stored last level number; the result
     * is returned unrecycled and owned by the caller.
     */
    public static Bitmap drawShareBitmap(Context context, int bitmapSize, int screenHeight)
    {
        Bitmap shareBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas shareBitmapCanvas = new Canvas(shareBitmap);


        BorderGrid gridMap = new BorderGrid(context);
        Rect gridLayoutRect = new Rect(0, 0, shareBitmap.getWidth(), shareBitmap.getHeight());
        int size = gridLayoutRect.width();
        // Measuring with EXACTLY specs and laying out at the bitmap size lets a view that is never
        // attached to a window draw at the right size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(size,
                View.MeasureSpec.EXACTLY);

        int height = gridLayoutRect.height();
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY);

        gridMap.measure(widthSpec, heightSpec);
        gridMap.layout(0, 0, gridLayoutRect.width(), gridLayoutRect.height());

        shareBitmapCanvas.save();
        shareBitmapCanvas.translate(gridLayoutRect.left, gridLayoutRect.top);
        gridMap.draw(shareBitmapCanvas);
        shareBitmapCanvas.restore();

        //draw figures
        for(int figIndex = 0; figIndex < BoardView.pieces.size(); figIndex++)
        {
            // Pieces keep their on-screen x shifted by half a cell, and y is moved from screen
            // coordinates into the square by removing half the height difference, then shifted
            // down one cell; for example a 1920-pixel screen and a 1080 square move each piece up
            // 420 pixels.
            BoardView.pieces.get(figIndex).draw(shareBitmapCanvas, BoardView.pieces.get(figIndex).getPositionX() + GameConstants.cellSize / 2,
                    BoardView.pieces.get(figIndex).getPositionY() - (screenHeight - bitmapSize) / 2 + GameConstants.cellSize, true, false);
        }


        //draw bg
        Paint paint = new Paint();
        Bitmap bg = BlurHelper.loadScaledBitmap(context, R.drawable.share, bitmapSize, bitmapSize);
        shareBitmapCanvas.drawBitmap(bg, 0, 0, paint);

        //draw level number
        int levelNumber = AppUtils.getInstance().getPrefs(context).getInt(GameConstants.lastLevelKey, 1);

        //draw text
        Paint levelTextPaint = new Paint();

        levelTextPaint.setColor(AppUtils.parseHexColor(AppConfig.getInstance().getValue("hintCountColor")));
        levelTextPaint.setStyle(Paint.Style.FILL);

        double diagonal = AppUtils.getInstance().getScreenDiagonal(context);

        int textSize = 0;
        // Text size in dp is chosen by screen diagonal and digit count: under 6 inches 28 or 22,
        // from 6 to under 9 inches 48 or 40, above that 60 or 52; levels of up to four digits get
        // the larger size, so level 12345 on a 7-inch screen gets 40.
        if (diagonal < 6.0)
        {
            textSize = (levelNumber+ "").length() >= 1 && (levelNumber+"").length() <= 4 ? 28 : 22;
        }
        else if (diagonal >= 6.0 && diagonal < 9.0)
        {
            textSize = (levelNumber+ "").length() >= 1 && (levelNumber+"").length() <= 4 ? 48 : 40;
        }
        else
        {
            textSize = (levelNumber+ "").length() >= 1 && (levelNumber+"").length() <= 4 ? 60 : 52;
        }


        // The dp size is converted to pixels for the current density and truncated to whole
        // pixels.
        levelTextPaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, context.getResources().getDisplayMetrics()));
        levelTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));


        Rect textBounds = new Rect();
        levelTextPaint.getTextBounds(levelNumber + "", 0, (levelNumber + "").length(), textBounds);
        // Centers the number on a point at 176/244 of the width and 48/244 of the height, scaled
        // to the bitmap; for a 1080 square that point is (779, 212), before half the text bounds
        // are subtracted. The y value is the text baseline.
        shareBitmapCanvas.drawText(levelNumber + "", shareBitmap.getWidth() * 176 / 244 - textBounds.width() / 2,
                shareBitmap.getHeight() * 48 / 244 - textBounds.height() / 2, levelTextPaint);


        if(bg != null && !bg.isRecycled())
        {
            bg.recycle();
        }


        return shareBitmap;
    }


    public static void shareImage(Activity activity, String packageName, Uri imageFileUri, String shareText)
    {
        //Wrap the intent
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        HashSet<String> added = new HashSet<>();

        if (!resInfo.isEmpty()){
           for (ResolveInfo resolveInfo : resInfo) {

                // Read access to the file URI is granted to every matching package before
                // filtering, not only to those that end up in the chooser.
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, imageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/*"); // put here your mime type

                if (!packageName.equalsIgnoreCase(""))
                {
                    if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageName) ||
                            resolveInfo.activityInfo.name.toLowerCase().contains(packageName))
                    {
                        // One named package is given only the image stream; all others also get
                        // the share text followed by a store link built from this app's package
                        // name.
                        if(!resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana"))
                        {
                            targetedShare.putExtra(Intent.EXTRA_TEXT, shareText + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
                            targetedShare.putExtra(Intent.EXTRA_STREAM, imageFileUri);
                        }
                        else
                        {
                            targetedShare.putExtra(Intent.EXTRA_STREAM, imageFileUri);
                        }
                        targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetedShare.setPackage(resolveInfo.activityInfo.packageName);
                        targetedShare.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        targetedShareIntents.add(targetedShare);
                    }
                }
                else
                {
                    if(!resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana"))
                    {
                        targetedShare.putExtra(Intent.EXTRA_TEXT, shareText + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        targetedShare.putExtra(Intent.EXTRA_STREAM, imageFileUri);
                    }
                    else
                    {
                        targetedShare.putExtra(Intent.EXTRA_STREAM, imageFileUri);
                    }
                    targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetedShare.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShare.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    // Skips later activities from a package that already has an intent.
                    if (!added.contains(resolveInfo.activityInfo.packageName)) {
                        added.add(resolveInfo.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
            }
        }

        // The last targeted intent becomes the chooser's main intent and the rest are offered as
        // initial intents; the chooser is started with request code 300.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), activity.getString(R.string.shareDialogTitle));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

        activity.startActivityForResult(chooserIntent, 300);
    }


    /**
     * Runs the render, save and share sequence with a blocking progress dialog, returning 1 on
     * success and 0 on failure with errorMessage set for the toast.
     */
    public static class ShareImageTask extends AsyncTask<Void, Void, Integer>
    {
        Activity activity;
        ProgressDialog progressDialog;
        int bitmapSize;
        int screenHeight;
        String fileName;

        String errorMessage;

        public ShareImageTask(Activity activity, int size, int screenH, String file)
        {
            this.activity = activity;
            this.bitmapSize = size;
            this.screenHeight = screenH;
            this.fileName = file;
            // The dialog is built in the constructor, so the task must be created where an
            // activity window can be used, typically the UI thread.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.txtLoading));
            progressDialog.setCanceledOnTouchOutside(false);
            errorMessage = null;
        }


        @Override
        protected void onPreExecute()
        {
            if(progressDialog != null && !progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }


        @Override
        protected Integer doInBackground(Void... voids)
        {
            // An already-set URI is reused instead of drawing and writing the image again.
            if(cachedShareUri == null)
            {
                cachedShareUri = ShareHelper.saveShareImage(activity, bitmapSize, screenHeight, fileName);
            }

            try
            {
                if(cachedShareUri == null)
                {
                    errorMessage = activity.getString(R.string.sharedImageError);
                    return 0;
                }
                else
                {
                    ShareHelper.shareImage(activity, "", cachedShareUri, activity.getString(R.string.sharedImageMessage));
                }
            }
            catch(Exception ex)
            {
                errorMessage = activity.getString(R.string.sharedImageError);
                return 0;
            }

            return 1;
        }


        @Override
        protected void onPostExecute(Integer integer)
        {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // Cleared on every finish, success or failure, so the next task renders a new image.
            cachedShareUri = null;

            if(integer <= 0)
            {
                // Only a non-empty message is shown; a successful run shows nothing here.
                if(errorMessage != null && !errorMessage.equalsIgnoreCase(""))
                {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
