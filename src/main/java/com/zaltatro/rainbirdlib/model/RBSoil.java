/*
 * Soil setting tied to a program id, with a SoilType enum whose int codes map back to constants.
 */
package com.zaltatro.rainbirdlib.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RBSoil extends RBDataModel implements Serializable{

	public SoilType Type;
	public int programId;
	
	public enum SoilType {
		None(0), Clay(1), Sand(2), Other(3);

		public int value;

		private static final Map<Integer, SoilType> intToTypeMap = new HashMap<Integer, SoilType>();
		static {
			for (SoilType type : SoilType.values()) {
				intToTypeMap.put(type.value, type);
			}
		}

		public static SoilType valueOf(int type) {
			// Codes outside 0 to size minus one fall back to 0, None; with four constants, 5 or -1
			// both give None. This lookup relies on the codes running from 0 without gaps.
			int i = type >= 0 && type < intToTypeMap.size() ? type : 0;
			return intToTypeMap.get(i);
		}

		private SoilType(int value) {
			this.value = value;
		}
	}

	
	
}
