/*
 * Runs as a started service that draws a draggable overlay window of volume controls. The controls
 * come in three alternative layouts, one visible at a time, cycled by a layout button and saved in
 * preferences. Each control calls VolumeBoosterService.setBoost, then updateVolumeState refreshes
 * the button images and seek bar and passes the level to the static volumeListener. Other code
 * calls requestUpdate, which reaches onStartCommand only while the static running flag is set, to
 * redraw from the stored boost value. onCreate must finish before the handlers or onStartCommand
 * run, since they use the views and preferences it sets up.
 */
package hundred.five.malta.volume.booster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

public class FloatingView extends Service {

    /**
     * This single static listener is shared with the rest of the app. Refreshes made through
     * requestUpdate and the first draw pass notify false, so they never reach it.
     */
    public static VolumeListener volumeListener = null;
    private Vibrator vibrator = null;
    private SharedPreferences prefs;

    private View rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Indexes 0 to 2 map to the one-button, three-button and slider containers, and only
     * currentLayout is visible.
     */
    private View[] layouts;
    private int currentLayout = 0;

    private ImageView onOffButton = null;
    private ImageView muteButton = null;
    private ImageView normalButton = null;
    private ImageView boostButton = null;
    private SeekBar seekBar = null;
    private AudioManager audioManager;

    private static boolean running = false;

    public interface VolumeListener {
        void onVolumeChanged(int level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void switchLayout() {
        layouts[currentLayout].setVisibility(View.GONE);
        // Wraps after the last layout, so from index 2 the next press shows index 0.
        currentLayout++;
        if (layouts.length == currentLayout) {
            currentLayout = 0;
        }
        layouts[currentLayout].setVisibility(View.VISIBLE);

        // save
        prefs.edit().putInt("floating_layout", currentLayout).apply();
    }

    private void updateVolumeState(int level, boolean notify) {
        // Music volume as a truncated integer percent. With a maximum of 15, volume 12 gives 80
        // and 13 gives 86, so only exact steps hit the 80 and 100 presets below.
        int currentVolume = (int)((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0f);
        // A preset button is lit only when both the volume percent and the boost level match it:
        // 100 and 100 for boost, 80 and 0 for normal, 0 and 0 for mute. Any other pair lights
        // none.
        if (100 == currentVolume && 100 == level) {
            updateButtons(false, false, true, level);
        } else if (80 == currentVolume && 0 == level) {
            updateButtons(false, true, false, level);
        } else if (0 == currentVolume && 0 == level) {
            updateButtons(true, false, false, level);
        } else {
            updateButtons(false, false, false, level);
        }

        if (notify && null != volumeListener) {
            volumeListener.onVolumeChanged(level);
        }
    }

    private void vibrate() {
        vibrator.vibrate(10);
    }

    private void updateButtons(boolean mute, boolean normal, boolean boost, int level) {
        muteButton.setImageResource(mute ? R.drawable.mute_on : R.drawable.mute_off);
        normalButton.setImageResource(normal ? R.drawable.normal_on : R.drawable.normal_off);
        boostButton.setImageResource(boost ? R.drawable.boost_on : R.drawable.boost_off);
        // The on/off image follows only the level, so any level above zero shows it as on.
        onOffButton.setImageResource(level > 0 ? R.drawable.boost_on : R.drawable.boost_off);
        // This setProgress is not a user change, so the seek bar listener ignores it and no
        // feedback loop arises.
        seekBar.setProgress(level);
    }

    public static void requestUpdate(Context context) {
        // startService would create this service if it were not running, so the guard avoids
        // putting up the overlay just to refresh it.
        if (running) {
            Intent intent = new Intent(context, FloatingView.class);
            intent.setAction("action_update");
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        prefs = getSharedPreferences("MltVol", MODE_PRIVATE);

        LayoutInflater inflater = LayoutInflater.from(this);
        rootView = inflater.inflate(R.layout.floating_widget,null);

        // Floating layout
        currentLayout = prefs.getInt("floating_layout", 0);
        layouts = new View[] {
                rootView.findViewById(R.id.one_button_container),
                rootView.findViewById(R.id.three_buttons_container),
                rootView.findViewById(R.id.sliders_container)
        };
        for (int i = 0; i < layouts.length; ++i) {
            layouts[i].setVisibility(i == currentLayout ? View.VISIBLE : View.GONE);
        }

        // Window management
        final int LAYOUT_FLAG;
        // Android O and later need the application-overlay window type; older versions use the
        // phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window is not focusable, so key input keeps going to the app underneath while the
        // overlay still receives touches.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Position is measured from the top-left corner, starting 10 px in and 100 px down.
        layoutParams.gravity = Gravity.TOP| Gravity.START;
        layoutParams.x=10;
        layoutParams.y=100;
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        windowManager.addView(rootView,layoutParams);

        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                stopSelf();
            }
        });
        rootView.findViewById(R.id.layout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                switchLayout();
            }
        });

        // Audio management
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // The stored boost level, used for the first draw at the end of onCreate.
        int currentLevel = prefs.getInt("boost", 0);

        onOffButton = rootView.findViewById(R.id.on_off_btn);
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is made from the stored boost, not from what is on screen: a positive
                // value switches boost off, otherwise it goes to full.
                if (prefs.getInt("boost", 0) > 0) {
                    VolumeBoosterService.setBoost(-1, 0, FloatingView.this, false);
                    updateVolumeState(0, true);
                } else {
                    VolumeBoosterService.setBoost(100, 100, FloatingView.this, false);
                    updateVolumeState(100, true);
                }
                vibrate();
            }
        });
        muteButton = rootView.findViewById(R.id.mute_btn);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolumeBoosterService.setBoost(0, 0,FloatingView.this,false);
                vibrate();
                updateVolumeState(0, true);
            }
        });
        normalButton = rootView.findViewById(R.id.normal_btn);
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolumeBoosterService.setBoost(80,0,FloatingView.this,false);
                vibrate();
                updateVolumeState(0, true);
            }
        });
        boostButton = rootView.findViewById(R.id.boost_btn);
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolumeBoosterService.setBoost(100,100,FloatingView.this,false);
                vibrate();
                updateVolumeState(100, true);
            }
        });

        seekBar = rootView.findViewById(R.id.boostSeekBar);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act, and the overlay is redrawn before the service call for each
                // step.
                if(fromUser) {
                    updateVolumeState(progress, true);
                    VolumeBoosterService.setBoost(-1,progress,FloatingView.this,false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only when the drag ends is NotificationService sent action_init; during the drag
                // each step only calls setBoost.
                NotificationService.sendAction(FloatingView.this, "action_init");
            }
        });

        // notify is false, so the first draw does not call the listener.
        updateVolumeState(currentLevel, false);

        View rootContainer = rootView.findViewById(R.id.root_container);
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            private int originalXPos;
            private int originalYPos;

            private float touchStartX;
            private float touchStartY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    // DOWN records the window position and the raw screen touch point. It returns
                    // true so that MOVE events keep arriving.
                    case MotionEvent.ACTION_DOWN: {
                        originalXPos = layoutParams.x;
                        originalYPos = layoutParams.y;

                        touchStartX = motionEvent.getRawX();
                        touchStartY = motionEvent.getRawY();
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start position plus the finger's offset in
                        // screen coordinates. A window at x 10, touched at raw x 200 and moved to
                        // 260, goes to x 70. Raw coordinates are used because view-relative ones
                        // would shift as the window moves.
                        layoutParams.x = originalXPos + (int)(motionEvent.getRawX() - touchStartX);
                        layoutParams.y = originalYPos + (int)(motionEvent.getRawY() - touchStartY);
                        windowManager.updateViewLayout(rootView,layoutParams);
                        return true;
                }
                return false;
            }
        });

        // Set last, so requestUpdate cannot reach onStartCommand before the views exist.
        running = true;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so requestUpdate stops starting this service while it is being torn down.
        running = false;

        super.onDestroy();

        // Removes the overlay; otherwise the window would stay on screen after the service ends.
        if (null != rootView) windowManager.removeView(rootView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. Intents with no action, or with an action
        // other than action_update, change nothing.
        if (null != intent)
        {
            final String action = intent.getAction();
            if (null != action)
            {
                final int currentLevel = prefs.getInt("boost", 0);

                if (action.equalsIgnoreCase("action_update")) {
                    updateVolumeState(currentLevel, false);
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and redraws the overlay.
        return START_STICKY;
    }
}
