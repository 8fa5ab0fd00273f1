package Brisara;

/**
 * Flat byte image: byte 0 is the dirty flag, records of 6 bytes start at 100, per-slot save flags
 * at 200 and up.
 */
public final class SaveData {
	public static void resetData() {
		data[2] = 0;
		data[3] = 1;
		for (int i = 200; i < 203; i++) {
			data[i] = 0;
		}
		// 60 bytes covers ten 6-byte records.
		for (int i = 0; i < 60; i++) { //clear the record area
			data[(100 + i)] = 0;
		}
	}

	public static void saveGame(int level, int score, int slot) {
		System.out.println("savegame =" + slot);
		// Records 0..2 come before the per-slot records, so slot n uses record 3 + n.
		data[(200 + slot)] = 1;
		writeRecord(3 + slot, score, level);
	}

	public static int restoreGame(int slot) {//index
		System.out.println("restoregame =" + slot);
		if (data[(200 + slot)] == 1) {
			return data[(200 + slot)];
		}
		return -1;
	}

	public static void clearGame(int slot) {//index
		System.out.println("clearegame =" + slot);
		data[(200 + slot)] = 0;
	}

	/**
	 * Bytes are big-endian; b1 is sign-extended but fills the top 8 bits, so it needs no mask, while
	 * b2 is masked and the lower two need +256.
	 */
	public static int readRecordInt(int record) {
		int index = 100 + record * 6;
		byte b1 = data[index++];
		byte b2 = data[index++];
		int i3 = data[index++];
		int i4 = data[index++];
		if (i3 < 0) {
			i3 += 256;
		}
		if (i4 < 0) {
			i4 += 256;
		}
		int i = (b1 << 24) + ((b2 & 0xFF) << 16) + (i3 << 8) + (i4 << 0);
		return i;
	}

	public static int readRecordShort(int record) {
		int index = 100 + record * 6 + 4;

		int i3 = data[index++];
		int i4 = data[index++];
		if (i3 < 0) {
			i3 += 256;
		}
		if (i4 < 0) {
			i4 += 256;
		}
		int i = (i3 << 8) + (i4 << 0);
		return i;
	}

	private static void writeRecord(int record, int scoreInt, int scoreShort) {
		// Writes backward from the record's last byte: 2-byte short at offsets 4..5, 4-byte int at
		// 0..3.
		int index = 100 + record * 6 + 5;
		data[(index--)] = ((byte) (scoreShort & 0xFF));
		data[(index--)] = ((byte) (scoreShort >> 8 & 0xFF));
		data[(index--)] = ((byte) (scoreInt & 0xFF));
		// >>= binds looser than &, so this shifts scoreInt by 8 & 0xFF, which is 8.
		data[(index--)] = ((byte) (scoreInt >>= 8 & 0xFF));
		data[(index--)] = ((byte) (scoreInt >>= 8 & 0xFF));
		data[index] = ((byte) (scoreInt >> 8 & 0xFF));
	}

	public static boolean updateRecordIfHigher(int record, int shortScore, int intScore) {
		if (intScore >= readRecordInt(record + 0)) { //if the current score >= the saved score
			writeRecord(record + 0, intScore, shortScore);
			return true;
		}
		return false;
	}

	public static boolean load() {
		data = GameCore.loadGameData();
		if (data == null) {
			// Missing saved data yields a zeroed 300-byte image and returns false.
			data = new byte[300];
			return false;
		}
		return true;
	}

	public static void saveIfDirty() {
		if (data[0] == 1) {
			GameCore.saveGameData(data);
		}
	}

	public static void markDirty() {
		data[0] = 1;
	}

	public static byte[] data;
}
