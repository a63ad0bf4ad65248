/*
 * Loads per-character tables from charlevel.csv and charinit.csv at construction, and parses one
 * character's chr<name>.txt layout on demand through ChrInfo. Each CSV row is keyed by its first
 * column, and rows sharing a name are appended to that name's list in file order. All three
 * readers get their text through the Avg storage, and ChrInfo also scales layout pixels by the
 * canvas scale.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TKagEx {
	public CharLevel charLevel;
	public CharInit charInit;
	private Avg avg;
	public static final float[] leveloffset = { 0.660000f, 1.0f, 1.0f, 9.0f };
	public static final float[] imgscale = { 1.0f, 1.0f, 1.0f, 1.0f };

	// 人物初期化信息
	public class CharInit {
		class Params {
			int xoffset;// 初始偏移量x
			int yoffset;// 初始偏移量y
			int emorev;
			int facezoom;// 脸缩放
			int facexoff;// 脸x偏移
			int faceyoff;// 脸y偏移

			public Params(int xoffset, int yoffset, int facezoom, int facexoff, int faceyoff) {
				this.xoffset = xoffset;
				this.yoffset = yoffset;
				this.facezoom = facezoom;
				this.facexoff = facexoff;
				this.faceyoff = faceyoff;
			}
		};

		/**
		 * Column 1 is skipped and columns 2 to 6 fill Params; emorev stays 0 because nothing sets
		 * it.
		 */
		Map<String, List<Params>> charInit = new HashMap<String, List<Params>>();

		public CharInit() {
			List<String> tmp = avg.tstorage.loadText("charinit.csv");
			if (tmp != null) {
				for (int i = 0; i < tmp.size(); i++) {
					String line = tmp.get(i);
					// Lines starting with # are skipped. An empty line throws on charAt, and a row
					// with fewer than seven columns or a non-number throws, ending construction.
					if (line.charAt(0) != '#') {
						String[] a = line.split(",");
						String name = a[0].trim();// 角色名
						int xoffset = Integer.parseInt(a[2].trim());// 初始偏移量x
						int yoffset = Integer.parseInt(a[3].trim());// 初始偏移量y
						int facezoom = Integer.parseInt(a[4].trim());// 脸缩放
						int facexoff = Integer.parseInt(a[5].trim());// 脸x偏移
						int faceyoff = Integer.parseInt(a[6].trim());// 脸y偏移
						Params p = new Params(xoffset, yoffset, facezoom, facexoff, faceyoff);

						List<Params> l;
						if (charInit.containsKey(name)) {
							l = charInit.get(name);
						} else {
							l = new ArrayList<Params>();
							charInit.put(name, l);
						}
						l.add(p);
					}
				}
			}
		}

	}

	// 人物分层信息
	public class CharLevel {
		Map<String, List<TPoint[]>> charLevel = new HashMap<String, List<TPoint[]>>();

		public CharLevel() {
			List<String> tmp = avg.tstorage.loadText("charlevel.csv");
			if (tmp != null) {
				for (int i = 0; i < tmp.size(); i++) {
					String line = tmp.get(i);
					if (line.charAt(0) != '#') {
						String[] a = line.split(",");
						String name = a[0].trim();// 角色名
						// Needs ten columns; columns 2 to 9 become four points in a fixed order.
						TPoint[] p = { new TPoint(Integer.parseInt(a[2].trim()), Integer.parseInt(a[3].trim())), // 第1表情base位置
								new TPoint(Integer.parseInt(a[4].trim()), Integer.parseInt(a[5].trim())), // 第2表情base位置
								new TPoint(Integer.parseInt(a[6].trim()), Integer.parseInt(a[7].trim())), // 第3表情base位置
								new TPoint(Integer.parseInt(a[8].trim()), Integer.parseInt(a[9].trim())) // 第4表情base位置
						};

						List<TPoint[]> l;
						if (charLevel.containsKey(name)) {
							l = charLevel.get(name);
						} else {
							l = new ArrayList<TPoint[]>();
							charLevel.put(name, l);
						}
						l.add(p);
					}
				}
			}
		}

	}

	// 立绘各个部分的信息
	public class ChrInfo {
		// 各个部分的信息
		public class Status {
			int x;
			int y;
			int w;
			int h;
			int n;

			public Status(int x, int y, int w, int h, int n) {
				this.x = x;
				this.y = y;
				this.w = w;
				this.h = h;
				this.n = n;
			}
		};

		public Map<String, Status> status = new HashMap<String, Status>();
		public int width;
		public int height;
		public int facex;
		public int facey;

		public ChrInfo(String name) {
			float scale = avg.tScreenStatus.canvasScale;
			// If storage returns no text, the map stays empty and width, height, facex and facey
			// stay 0.
			List<String> tmp = avg.tstorage.loadText("chr" + name + ".txt");
			if (tmp != null) {
				for (int i = 0; i < tmp.size(); i++) {
					String line = tmp.get(i);

					char cls = line.charAt(0);
					if (cls == '0') { // 各个部分的宽高n信息

						String a[] = line.split("\t");
						String partName = a[1];
						// Pixel values are scaled and truncated, so with canvas scale 0.5 a value
						// of 75 becomes 37; n in column 9 is not scaled.
						int x = (int) (Integer.parseInt(a[2]) * scale);
						int y = (int) (Integer.parseInt(a[3]) * scale);
						int w = (int) (Integer.parseInt(a[4]) * scale);
						int h = (int) (Integer.parseInt(a[5]) * scale);
						int n = Integer.parseInt(a[9]);

						// This part only supplies facex and facey and is kept out of the map; a
						// repeated part name replaces the earlier entry.
						if ("顔原点".equals(partName)) {
							facex = x;
							facey = y;
						} else {
							status.put(partName, new Status(x, y, w, h, n));
						}

					} else if (cls == '\t') { // width/height信息

						// A line beginning with a tab carries the overall size in columns 4 and 5.
						String a[] = line.split("\t");
						width = (int) (Integer.parseInt(a[4]) * scale);
						height = (int) (Integer.parseInt(a[5]) * scale);

					}
				}
			}
		}

		/**
		 * Returns null for a part the file did not list.
		 */
		public Status getStatus(String key) {
			return status.get(key);
		}

		public String getFilename(String name, String part, int n) {
			// For example, name A, part b and n 2 give chr/chrA_b_2.img.
			return "chr/chr" + name + "_" + part + "_" + n + ".img";
		}

	}

	private static final String[] infotable = { "00_0" };

	public TKagEx(Context c) {
		// avg must be set before the tables are built, because their constructors read it through
		// this outer instance.
		avg = (Avg) c;

		charLevel = new CharLevel();
		charInit = new CharInit();
	}
}
