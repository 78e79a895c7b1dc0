package com.meizu.health.app.ryfit;

public final class R {
	public static final class id {
        public static final int connect = 0x4D030002;
        public static final int delId = 0x4D03000C;
        public static final int delLayout = 0x4D03000A;
        public static final int deleteAndSync = 0x4D03000B;
        public static final int disconnect = 0x4D030003;
        public static final int insertAndSync = 0x4D030009;
        public static final int readDB = 0x4D030007;
        public static final int readDrinkRecord = 0x4D030004;
        public static final int resetSync = 0x4D03000D;
        public static final int scan = 0x4D030000;
        public static final int setAlarm = 0x4D030008;
        public static final int stopScan = 0x4D030001;
        public static final int write = 0x4D030005;
        public static final int writeDB = 0x4D030006;
    }

    public static final class layout {
        public static final int activity_test = 0x4D020000;
    }

}
