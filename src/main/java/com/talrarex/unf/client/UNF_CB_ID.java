package com.talrarex.unf.client;

/**
 * Event ids are grouped into blocks of 0x1000, and each id is its block start plus a small offset.
 * For example, CALLBACK_DEVICE_HALL_SENSOR_VALUE is 0x1000 + 0x04 = 0x1004. The sensor singletons
 * switch on these values, so every id must stay unique and unchanged.
 */
public class UNF_CB_ID {
    /**
     * The 0x0000 block is private and no public id is built on it here.
     */
    private static final int CALLBACK_CUSTOMER_APP_START = 0x0000;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_CUSTOMER_COMMON_DATABASE_START
     * </p>
     * <p>
     * Note: Database for platform common use.
     * </p>
     */
    public static final int CALLBACK_CUSTOMER_COMMON_DATABASE_START = 0x7000;

    /**
     * Device sensor ids run from 0x1001 (temperature) to 0x1006 (hall detect).
     */
    private static final int CALLBACK_CUSTOMER_DEVICE_START = 0x1000;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_DEVICE_TEMP_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
     * + 0x01
     * </p>
     * <p>
     * temp sensor value changed.
     * </p>
     */
    public static final int CALLBACK_DEVICE_TEMP_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
            + 0x01;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_DEVICE_LIGHT_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
     * + 0x02
     * </p>
     * <p>
     * light sensor value changed.
     * </p>
     */
    public static final int CALLBACK_DEVICE_LIGHT_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
            + 0x02;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_DEVICE_PRESENCE_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
     * + 0x03
     * </p>
     * <p>
     * presence sensor value changed.
     * </p>
     */
    public static final int CALLBACK_DEVICE_PRESENCE_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
            + 0x03;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_DEVICE_HALL_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START +
     * 0x04
     * </p>
     * <p>
     * hall sensor value changed.
     * </p>
     */
    public static final int CALLBACK_DEVICE_HALL_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
            + 0x04;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_DEVICE_PM2P5_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START +
     * 0x05
     * </p>
     * <p>
     * pm2p5 sensor value changed.
     * </p>
     */
    public static final int CALLBACK_DEVICE_PM2P5_SENSOR_VALUE = CALLBACK_CUSTOMER_DEVICE_START
            + 0x05;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_DEVICE_HALL_SENSOR_DETECT = CALLBACK_CUSTOMER_DEVICE_START +
     * 0x06
     * </p>
     * <p>
     * hall sensor detect status by dir.
     * </p>
     */
    public static final int CALLBACK_DEVICE_HALL_SENSOR_DETECT = CALLBACK_CUSTOMER_DEVICE_START
            + 0x06;

    /**
     * The input source block holds 0x2001 and 0x2003 to 0x2006, and 0x2002 is unassigned. Several
     * CALLBACK_PIC_ ids live in this block rather than in the picture block at 0x4000, so the name
     * prefix does not tell you the block.
     */
    private static final int CALLBACK_CUSTOMER_INPUT_SOURCE_START = 0x2000;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SOURCE_STATUE_CHANGE = CALLBACK_CUSTOMER_INPUT_SOURCE_START + 0x01
     * </p>
     * <p>
     * source statue change.
     * </p>
     */
    public static final int CALLBACK_SOURCE_STATUE_CHANGE = CALLBACK_CUSTOMER_INPUT_SOURCE_START
            + 0x01;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_PIC_SCREEN_OFFSET_STATUS_CHANGE =
     * CALLBACK_CUSTOMER_INPUT_SOURCE_START + 0x03
     * </p>
     * <p>
     * Screen offset status change.
     * </p>
     */
    public static final int CALLBACK_PIC_SCREEN_OFFSET_STATUS_CHANGE = CALLBACK_CUSTOMER_INPUT_SOURCE_START
            + 0x03;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_PIC_EYECARE_STATUS_CHANGE =
     * CALLBACK_CUSTOMER_INPUT_SOURCE_START + 0x04
     * </p>
     * <p>
     * eye care status
     * </p>
     */
    public static final int CALLBACK_PIC_EYECARE_STATUS_CHANGE = CALLBACK_CUSTOMER_INPUT_SOURCE_START
            + 0x04;

    /**
     * <p>
     * id:CALLBACK_PIC_EYECARE_MODE_CHANGE
     * </p>
     * <p>
     * eye care mode
     * </p>
     */
    public static final int CALLBACK_PIC_EYECARE_MODE_CHANGE = CALLBACK_CUSTOMER_INPUT_SOURCE_START
            + 0x05;

    /**
     * 0x2000 + 0x06 = 0x2006, which sits in the input source block and not the picture block.
     */
    public static final int CALLBACK_PIC_MODE_CHANGE = CALLBACK_CUSTOMER_INPUT_SOURCE_START
            + 0x06;

    /**
     * The network line plug id is 0x3001.
     */
    private static final int CALLBACK_CUSTOMER_INPUT_NETWORK_START = 0x3000;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_NETWORK_LINE_PLUG_STATUE_CHANGE =
     * CALLBACK_CUSTOMER_INPUT_NETWORK_START + 0x01
     * </p>
     * <p>
     * Network line plug status change.
     * </p>
     */
    public static final int CALLBACK_NETWORK_LINE_PLUG_STATUE_CHANGE = CALLBACK_CUSTOMER_INPUT_NETWORK_START
            + 0x01;

    /**
     * The picture block holds 0x4001 (backlight) and 0x4002 (eye protection mode).
     */
    private static final int CALLBACK_CUSTOMER_PICTURE_START = 0x4000;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_PIC_BACKLIGHT_CHANGE = CALLBACK_CUSTOMER_PICTURE_START +
     * 0x01
     * </p>
     * <p>
     * screen back light changed.
     * </p>
     */
    public static final int CALLBACK_PIC_BACKLIGHT_CHANGE = CALLBACK_CUSTOMER_PICTURE_START
            + 0x01;

    /**
     * eye protection mode changed.
     */
    public static final int CALLBACK_PIC_EYE_PROTECTION_MODE = CALLBACK_CUSTOMER_PICTURE_START
            + 0x02;

    /**
     * The sound block holds 0x5001 to 0x5003.
     */
    private static final int CALLBACK_CUSTOMER_SOUND_START = 0x5000;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SUD_SPEAKER_VOL_CHANGE = CALLBACK_CUSTOMER_SOUND_START +
     * 0x01
     * </p>
     * <p>
     * Speaker volume changed.
     * </p>
     */
    public static final int CALLBACK_SUD_SPEAKER_VOL_CHANGE = CALLBACK_CUSTOMER_SOUND_START
            + 0x01;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SUD_SPEAKER_MUTE_STATE_CHANGE = CALLBACK_CUSTOMER_SOUND_START +
     * 0x02
     * </p>
     * <p>
     * Note:  0 表示 静音关， 1表示 静音开
     * </p>
     */
    public static final int CALLBACK_SUD_SPEAKER_MUTE_STATE_CHANGE = CALLBACK_CUSTOMER_SOUND_START
            + 0x02;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SUD_LINE_OUT_DETECTED = CALLBACK_CUSTOMER_SOUND_START +
     * 0x03
     * </p>
     * <p>
     * Note:  0 表示 只有扬声器     1 表示  扬声器+外放
     * </p>
     */
    public static final int CALLBACK_SUD_LINE_OUT_DETECTED = CALLBACK_CUSTOMER_SOUND_START
            + 0x03;


    /**
     * The system block holds 0x6001 to 0x6009. New system ids must take an offset above 0x09 so
     * they do not collide.
     */
    private static final int CALLBACK_CUSTOMER_SYSTEM_START = 0x6000;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_USERKEY_KEYEVENT = CALLBACK_CUSTOMER_SYSTEM_START +
     * 0x01
     * </p>
     * <p>
     * user express special key code from here.
     * </p>
     */
    public static final int CALLBACK_SYSTEM_USERKEY_KEYEVENT = CALLBACK_CUSTOMER_SYSTEM_START
            + 0x01;
    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_TOUCHINDUCTION_CHANGE =
     * CALLBACK_CUSTOMER_SYSTEM_START + 0x02
     * </p>
     * <p>
     * touch induction status changed.
     * </p>
     */
    public static final int CALLBACK_SYSTEM_TOUCHINDUCTION_CHANGE = CALLBACK_CUSTOMER_SYSTEM_START
            + 0x02;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_MULTIWINDOW_CHANGE =
     * CALLBACK_CUSTOMER_SYSTEM_START + 0x03
     * </p>
     * <p>
     * multiwindow window change
     * </p>
     */
    public static final int CALLBACK_SYSTEM_MULTIWINDOW_CHANGE = CALLBACK_CUSTOMER_SYSTEM_START
            + 0x03;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_MULTIWINDOW_TASK_DRAG =
     * CALLBACK_CUSTOMER_SYSTEM_START + 0x04
     * </p>
     * <p>
     * multiwindow task drag action
     * </p>
     */
    public static final int CALLBACK_SYSTEM_MULTIWINDOW_TASK_DRAG = CALLBACK_CUSTOMER_SYSTEM_START
            + 0x04;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_AIRIONIZER_STATUS_CHANGE
     * <p>
     * airionizer status change
     * </p>
     */
    public static final int CALLBACK_SYSTEM_AIRIONIZER_STATUS_CHANGE = CALLBACK_CUSTOMER_SYSTEM_START
            + 0x05;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_AIRIONIZER_MODE_CHANGE
     * <p>
     * airionizer mode change
     * </p>
     */
    public static final int CALLBACK_SYSTEM_AIRIONIZER_MODE_CHANGE = CALLBACK_CUSTOMER_SYSTEM_START
            + 0x06;


    /**
     * 0x6000 + 0x07 = 0x6007, and the OPS serial id below is 0x6008.
     */
    public static final int CALLBACK_SYSTEM_SERIAL_RS232_DATA = CALLBACK_CUSTOMER_SYSTEM_START + 0x07;

    public static final int CALLBACK_SYSTEM_SERIAL_OPS_DATA = CALLBACK_CUSTOMER_SYSTEM_START + 0x08;

    /**
     * CallBack for int param
     * <p>
     * id:CALLBACK_SYSTEM_TOUCH_LOCK_STATUS_CHANGE
     * <p>
     * touch lock status change
     * </p>
     */
    public static final int CALLBACK_SYSTEM_TOUCH_LOCK_STATUS_CHANGE = CALLBACK_CUSTOMER_SYSTEM_START + 0x09;

    /**
     * This is public, unlike the other block starts, yet no id in this class is derived from it.
     */
    public static final int CALLBACK_CUSTOMER_PLATFORM_DATABASE_START = 0x8000;

    /**
     * Built on the common database block declared near the top, so this is 0x7001 and the soft AP
     * id is 0x7002.
     */
    public static final int CALLBACK_CUSTOMER_WB_CLIP_PATH_LIST_CHANGE = CALLBACK_CUSTOMER_COMMON_DATABASE_START + 0x01;

    public static final int CALLBACK_CUSTOMER_SOFT_AP_CONNECTED_CLIENTS = CALLBACK_CUSTOMER_COMMON_DATABASE_START + 0x02;

    /**
     * CallBack for int param
     * <p>
     * For local ota, current update app progress.
     * </p>
     */
    public static final int CALLBACK_CUSTOMER_LOCAL_OTA_CHECK_PROGRESS_START = 0x9000;

    /**
     * Walks the current thread's stack for this method's own frame and returns that frame's line
     * number.
     */
    public static int getUNF_CB_ID_LINE()
    {
        StackTraceElement[] steArr = Thread.currentThread().getStackTrace();
        for (StackTraceElement ste : steArr) {
            // This matches on literal file and method names, so renaming either one makes the
            // lookup fail.
            if ("UNF_CB_ID.java".equals(ste.getFileName()) && "getUNF_CB_ID_LINE".equals(ste.getMethodName())) {
                return ste.getLineNumber();
            }
        }
        // Returns 0 when no frame matches, for example when the runtime records no file name.
        return 0;
    }

}
