/*
 * Builds the options screen: a list of three toggles (sound, music, vibration) and a cover-flow
 * strip of wallpaper thumbnails. initialize inflates the layout, attaches both adapters and
 * registers this object as the click listener for both widgets. It then queues a task that loads
 * every wallpaper image and posts each one to uiHandler, which appends it to WallpapersAdapter, so
 * the strip fills in gradually. onItemClick tells the widgets apart by the tag each adapter puts
 * on its views, flips or stores the matching setting and saves Settings. A wallpaper pick is also
 * forwarded to the owner's handler.
 */
package com.selmetec.MemoryTestPro.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.agilefusion.game.engine.SoundEngine;
import com.agilefusion.game.http.BaseTask;
import com.selmetec.MemoryTestPro.Constants;
import com.selmetec.MemoryTestPro.MemoryTestPro;
import com.selmetec.MemoryTestPro.MemoryTestProApp;
import com.selmetec.MemoryTestPro.R;
import com.selmetec.MemoryTestPro.ResourceCache;
import com.selmetec.MemoryTestPro.engine.Settings;
import com.selmetec.MemoryTestPro.widgets.CoverFlow;

import java.util.ArrayList;

public class OptionsView extends DefaultViewHolder implements AdapterView.OnItemClickListener {

    /**
     * These codes are both row positions in DeviceOptionsAdapter and the view tags that
     * onItemClick switches on; WALLPAPER_OPTION is used only as a tag on cover-flow items.
     */
    static final int SOUND_OPTION = 0;
    static final int MUSIC_OPTION = 1;
    static final int VIBRATION_OPTION = 2;
    static final int WALLPAPER_OPTION = 3;
    /**
     * Message code for uiHandler: msg.obj carries one wallpaper Drawable to append to the strip.
     */
    static final int CMD_ADD_WALLPAPER_ITEM = 500;
    
    private View view;
    
    private ListView deviceOptions;
    private CoverFlow wallpapers;
    
    /**
     * The indicator images are shared by DeviceOptionsAdapter.getView and onItemClick, so both
     * show a setting the same way.
     */
    private Drawable enabledImg;
    private Drawable disabledImg;
    
    WallpapersAdapter adapter;
    
    public OptionsView(Handler handler) {
        super(handler);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void initialize(final Activity ctx) {
        
        // Loaded before the adapters are created because both the list rows and the click handler
        // read these fields.
        enabledImg = ctx.getResources().getDrawable(R.drawable.bubblev);
        disabledImg = ctx.getResources().getDrawable(R.drawable.bubblex);
        
        view = LayoutInflater.from(ctx).inflate(R.layout.options_view, null);

        deviceOptions = (ListView) view.findViewById(R.id.deviceOptions);
        deviceOptions.setScrollingCacheEnabled(false);
        deviceOptions.setAdapter(new DeviceOptionsAdapter(ctx));
        deviceOptions.setOnItemClickListener(this);
        
        wallpapers = (CoverFlow) view.findViewById(R.id.wallpapers);
        adapter = new WallpapersAdapter(ctx);
        wallpapers.setAdapter(adapter);
        // A negative spacing makes neighbouring thumbnails overlap by 25 pixels.
        wallpapers.setSpacing(-25);
        // The adapter is still empty at this point, because thumbnails only arrive later through
        // uiHandler; show applies the stored selection again.
        wallpapers.setSelection(4, true);
        wallpapers.setAnimationDuration(1000);
        // The same listener serves both widgets; onItemClick relies on view tags rather than on
        // the parent, because positions in the two widgets overlap.
        wallpapers.setOnItemClickListener(this);
       
        MemoryTestProApp app = (MemoryTestProApp)ctx.getApplication();
        // The adapter is never touched here: each loaded image is sent as a message to uiHandler,
        // and the adapter is changed only in uiHandler's handleMessage.
        app.addTask(new BaseTask() {
            
            @Override
            protected void onRun() throws Throwable {
                try {
                    //decode all drawables
                    final byte[] buff = new byte[16 * 1024];
                    
                    int[] wallpapers = Constants.bitmap_wallpapers;
                    Resources res = ctx.getResources();
                    int i;
                    for(i =0 ; i < wallpapers.length; i++) {
                        
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        // Subsamples the full-size resource so each thumbnail needs far less
                        // memory than the original image.
                        op.inSampleSize = 5;
                        op.inTempStorage = buff;
                        Bitmap orig = BitmapFactory.decodeResource(res, wallpapers[i], op);
                    
                        // Messages are posted in array order, so thumbnail positions follow
                        // bitmap_wallpapers first and then drawable_wallpapers. onItemClick stores
                        // this position as the selected wallpaper.
                        Message msg = uiHandler.obtainMessage(CMD_ADD_WALLPAPER_ITEM, new BitmapDrawable(orig));
                        msg.sendToTarget();
                    }
                    // The second array is loaded as ready drawables without subsampling and is
                    // appended after all decoded bitmaps.
                    wallpapers = Constants.drawable_wallpapers;
                    for(i =0 ; i < wallpapers.length; i++) {
                        Drawable d = res.getDrawable(wallpapers[i]);
                        Message msg = uiHandler.obtainMessage(CMD_ADD_WALLPAPER_ITEM, d);
                        msg.sendToTarget();
                    }
                                        
                }catch(Throwable throwable) {
            
                }
            }
        });
    }
    
    @Override
    public void show(boolean back) {
        // The stored selection is applied only if that many thumbnails have already arrived. For
        // example, a stored 6 with only 4 loaded is ignored until a later show.
        int selection = ((Settings)MemoryTestProApp.settings()).getSelectedWallpaper();
        if(selection < adapter.getCount()) {
            wallpapers.setSelection(selection);
        }
    }
    
    /**
     * Created in a field initializer with no Looper argument, so it runs on the thread that
     * constructs OptionsView.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CMD_ADD_WALLPAPER_ITEM:
                    Drawable d =  (Drawable)msg.obj;
                    // Each message adds one item and calls notifyDataSetChanged, so the cover flow
                    // grows by one thumbnail per message.
                    adapter.addDrawable(d);
                    break;
            }
        };
    };
    

    /**
     * Three fixed rows whose positions equal the option codes. Each getView call reads Settings
     * again, so a redrawn row always shows the current state.
     */
    private class DeviceOptionsAdapter extends BaseAdapter {

        private static final int DEVICE_OPTIONS_COUNT = 3;
        private Context ctx;

        public DeviceOptionsAdapter(Context ctx) {
            super();
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return DEVICE_OPTIONS_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses the same layout, so a recycled row can take any position; its tag and
            // texts are overwritten below.
            View item = convertView;
            if (item == null) {
                item = LayoutInflater.from(ctx).inflate(R.layout.device_options_list_item, parent, false);
            }

            ImageView indicator = (ImageView) item.findViewById(R.id.indicator);
            TextView title = (TextView) item.findViewById(R.id.title);

            Settings s = (Settings)MemoryTestProApp.settings();

            switch (position) {
                
            case SOUND_OPTION:                

                // onItemClick reads this tag to decide which setting the click toggles.
                item.setTag(SOUND_OPTION);

                title.setText(ResourceCache.getInstance().get(R.string.enable_sounds));
                indicator.setImageDrawable(s.isSoundEnabled() ? enabledImg : disabledImg);

                break;

            case MUSIC_OPTION:                

                item.setTag(MUSIC_OPTION);

                title.setText(ResourceCache.getInstance().get(R.string.enable_music));
                indicator.setImageDrawable(s.isMusicEnabled() ? enabledImg : disabledImg);

                break;

            case VIBRATION_OPTION:

                item.setTag(VIBRATION_OPTION);

                title.setText(ResourceCache.getInstance().get(R.string.enable_vibration));
                indicator.setImageDrawable(s.isVibrationEnabled() ? enabledImg : disabledImg);

                break;
            }

            return item;
        }
    }


    private class WallpapersAdapter extends BaseAdapter {

        /**
         * Filled only through addDrawable, in the order that messages arrive.
         */
        private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        private Context ctx;

        public WallpapersAdapter(Context ctx) {
            super();
            this.ctx = ctx;
        }
        
        void addDrawable(Drawable d) {
            this.drawables.add(d);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever creates ImageViews.
            ImageView item = (ImageView)convertView;
            if (item == null) {
                item = new ImageView(ctx);
                // Fixed 80x100 pixel cells; FIT_XY stretches each wallpaper to fill the cell
                // whatever its aspect ratio.
                item.setLayoutParams(new Gallery.LayoutParams(80, 100));
                item.setScaleType(ImageView.ScaleType.FIT_XY);
                item.setTag(WALLPAPER_OPTION);
            }
            
            // Guards positions the cover flow asks for before the matching drawable has been
            // added.
            if(drawables.size() > position) {
                Drawable d = drawables.get(position);
                item.setImageDrawable(d);
            }
            
            return item;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        // For wallpaper thumbnails this lookup finds nothing, since they have no indicator child;
        // only the toggle cases use it.
        Settings settings = (Settings)MemoryTestProApp.settings();
        ImageView indicator = (ImageView)view.findViewById(R.id.indicator);

        // Unboxes the Integer tag that getView set on each row or thumbnail.
        switch ((Integer) view.getTag()) {
            
        case SOUND_OPTION:{
            
            SoundEngine engine = SoundEngine.getInstance();
            // Flips the stored value, then reads it back so the indicator and the engine follow
            // the saved state.
            settings.setSoundEnabled(!settings.isSoundEnabled());
            boolean enabled = settings.isSoundEnabled();
            indicator.setImageDrawable(enabled ? enabledImg : disabledImg);
            
            // Loads the sound engine when sound is turned on and releases it when sound is turned
            // off, before the click sound is played.
            if(enabled)
                engine.loadUp((MemoryTestProApp)view.getContext().getApplicationContext());
            else
                engine.release();
            
            engine.playSFX(R.raw.swoosh4hit);
            engine.switchSound(view.getContext());
            break;
        }

        case MUSIC_OPTION:{
        
            settings.setMusicEnabled(!settings.isMusicEnabled());
            boolean enabled = settings.isMusicEnabled();
            indicator.setImageDrawable(enabled ? enabledImg : disabledImg);
            
            SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);
            SoundEngine.getInstance().switchSound(view.getContext());
            
            break;
        }
            
        case VIBRATION_OPTION:{
        
            settings.setVibrationEnabled(!settings.isVibrationEnabled());
            boolean enabled = settings.isVibrationEnabled();
            indicator.setImageDrawable(enabled ? enabledImg : disabledImg);
            SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);
            break;
        }
                        
        case WALLPAPER_OPTION:{
            
            // The position matches thumbnail order, which is bitmap wallpapers first and then
            // drawable wallpapers.
            settings.setSelectedWallpaper(position);
            SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);
            // The owner's handler gets the chosen wallpaper position in arg1.
            Message msg = handler.obtainMessage(MemoryTestPro.SET_WALLPAPER_CMD);
            msg.arg1 = position;
            handler.sendMessage(msg);
            
            break;
        }
        }
        
        //save settings
        settings.saveSettings();

        // Redraws the list after any click, including wallpaper picks.
        deviceOptions.invalidate();
    }
}
