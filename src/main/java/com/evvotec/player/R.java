package com.evvotec.player;

public final class R {

	private R() {}

	public static final class drawable {

		private drawable() {}

		public static int bg_activation = 0x7f050001;
		public static int bg_home = 0x7f050002;
		public static int ic_play_mark = 0x7f05005a;
		public static int logo_wordmark = 0x7f05005b;
		public static int placeholder_backdrop = 0x7f050069;
		public static int placeholder_channel = 0x7f05006a;
		public static int placeholder_poster = 0x7f05006b;
		public static int tile_guide = 0x7f05006c;
		public static int tile_live = 0x7f05006d;
		public static int tile_movies = 0x7f05006e;
		public static int tile_series = 0x7f05006f;
		public static int tv_banner = 0x7f050070;

	}

	public static final class mipmap {

		private mipmap() {}

		public static int ic_launcher = 0x7f0a0000;
		public static int ic_launcher_background = 0x7f0a0001;

	}

	public static final class string {

		private string() {}

		public static int app_name = 0x7f0c0001;

	}

	public static final class style {

		private style() {}

		public static int Theme_Player = 0x7f0d002f;

	}

	public static final class xml {

		private xml() {}

		public static int update_paths = 0x7f0f0000;

	}

}
