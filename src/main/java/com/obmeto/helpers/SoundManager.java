/*
 * Plays short game sounds through one SoundPool held by a context-bound singleton. Callers must
 * call prepare first to create the pool, then loadSounds to register raw resources, then
 * playSounds to start them; loading before prepare has no pool to load into. Each loaded resource
 * is kept as a SoundEntry pairing its resource id with the pool's sound id and the stream ids of
 * its plays, and the enabled flag, set from the stored sound preference, makes playSounds do
 * nothing.
 */
package com.obmeto.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.ArrayList;

public class SoundManager
{
    private static SoundManager instance;
    private ArrayList<SoundEntry> sounds;
    private SoundPool soundPool;
    private AudioManager audioManager;
    private float streamVolume;
    private float maxStreamVolume;
    private float leftVolume;
    private float rightVolume;

    private boolean soundEnabled = true;
    private Context context;

    /**
     * Links one sound resource to its pool sound id; -1 means not loaded, and each play appends
     * its stream id.
     */
    class SoundEntry
    {
        int resourceId;
        ArrayList<Integer> streamIds;
        int soundId = -1;

        public SoundEntry(int resourceId, int soundId)
        {
            this.resourceId = resourceId;
            this.soundId = soundId;
            streamIds = new ArrayList<Integer>();
        }
    }

    /**
     * The first caller's context is kept for the singleton's whole life; later contexts are
     * ignored.
     */
    public static SoundManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SoundManager(context);
        }
        return instance;
    }

    private SoundManager(Context context)
    {
        this.context = context;
        sounds = new ArrayList<SoundEntry>();
    }

    public void prepare(int totalSounds)
    {
        createSoundPool(totalSounds);
    }

    /**
     * Creates the pool only once; later calls return the existing pool whatever totalSounds is.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool createSoundPool(int totalSounds)
    {
        if (soundPool == null)
        {
            // From Lollipop on, the pool uses game usage attributes at full left and right volume;
            // older versions use the music stream at the current volume fraction, e.g. index 6 of
            // 15 gives 0.4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                AudioAttributes audioAttrib = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                soundPool = new SoundPool.Builder().setMaxStreams(totalSounds).setAudioAttributes(audioAttrib).build();

                leftVolume = 1f;
                rightVolume = 1f;
            }
            else
            {
                // Current volume Index of particular stream type.
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Get the maximum volume index for a particular stream type.
                maxStreamVolume  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                // Calculate percentage volume to be set.
                leftVolume = rightVolume  = streamVolume / maxStreamVolume;

                soundPool = new SoundPool(totalSounds, AudioManager.STREAM_MUSIC, 0) ;
            }

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
            {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
                {

                }
            });
        }
        return soundPool;
    }

    /**
     * Resources already loaded are skipped, so repeat calls do not add duplicate entries.
     */
    public void loadSounds(int ... sounds)
    {

        for (int resourceId : sounds)
        {
            if (!instance.isLoaded(resourceId))
            {
                SoundEntry entry = instance.new SoundEntry(resourceId, instance.soundPool.load(instance.context, resourceId, 1));
                instance.sounds.add(entry);
            }
        }
    }


    public void setSoundEnabled(boolean enabled)
    {
        this.soundEnabled = enabled;
    }

    public boolean isLoaded(int resourceId)
    {
        SoundEntry entry = findSound(resourceId);
        if (entry != null)
        {
            return entry.soundId > -1;
        }

        return false;
    }

    /**
     * Outside release mode this shows a long toast naming the resource's value string; it always
     * returns false so playSounds reports the miss.
     */
    private boolean showLoadError(int resourceId)
    {
        if(!com.kovacnicaCmsLibrary.util.CmsUtils.isReleaseMode(context))
        {
            TypedValue value = new TypedValue();
            context.getResources().getValue(resourceId, value, true);
            Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>") + value.string.toString() +
                    Html.fromHtml("****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
        }


        return false;
    }

    /**
     * Returns true when sound is disabled or every requested sound was loaded; any unloaded sound
     * makes it false, and loaded sounds in the same call still play.
     */
    public boolean playSounds(int ... sounds) {
        boolean soundResult = true;
        if (this.soundEnabled)
        {
            for (int resource : sounds)
            {
                if (isLoaded(resource))
                {
                    SoundEntry entry = findSound(resource);
                    entry.streamIds.add(soundPool.play(entry.soundId, leftVolume, rightVolume, 1, 0, 1f));
                }
                else
                {
                    soundResult = showLoadError(resource);
                }
            }

        }

        return soundResult;
    }

    /**
     * Linear search that returns the first entry for the resource, or null when none is
     * registered.
     */
    private SoundEntry findSound(int resource)
    {
        if (instance.sounds != null && instance.sounds.size() > 0)
        {
            for(int ii = 0; ii < instance.sounds.size(); ii++)
            {
                if (instance.sounds.get(ii).resourceId == resource)
                {
                    return instance.sounds.get(ii);
                }
            }
        }

        return null;
    }

}
