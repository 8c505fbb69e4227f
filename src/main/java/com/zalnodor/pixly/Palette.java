/*
 * Holds an ordered list of up to maxColors colors and fills it from several sources: JASC and GIMP
 * text files, ACO and ACT binary streams, the distinct non-transparent pixels of an image, or a
 * generated hue and brightness grid. Every loader first creates an empty palette through the
 * constructor. It then feeds colors through addColor, which stores a copy of each value and drops
 * it silently once the palette is full, so a loader can reuse one scratch Color. The stream and
 * text loaders log and return null on I/O or number-format errors instead of throwing. The
 * no-argument saveJASC writes the list back through handle, which must be set first.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.DataInput;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主要用于创建和加载调色板的类。还可以从图像中提取调色板。
 * <p>
 * 支持调色板格式:
 * <lu>
 * <li>图片文件本身；从中提取颜色(每个像素最多可以添加一种颜色)。
 * <li>ACO/ ACT/ GPL/ JASC
 * </lu>
 */
public class Palette {

    /**
     * 调色板文件路径
     */
    public FileHandle handle;
    /**
     * 调色板名字
     */
    public String name;
    public boolean inverse;
    /**
     * 调色板中存储的最大颜色数。
     */
    public static int maxColors;

    static {
        // Every palette reads this shared limit through spaceAvailable, addColor and the
        // constructor's truncation, so changing it at runtime changes the limit for existing
        // palettes too.
        maxColors = 4096;   // 可以使用的最大颜色数是4096种
    }

    /**
     * 定义调色板，调色板所有的颜色都在这个数组内
     */
    public Array<Color> colors;
    public boolean owns;


    /**
     * 用来新建一个调色板，每张图片都可以导出一个调色板，也可以从一些调色板文件中读取，也就是从
     * jasc中读取，gpl中读取等一些文件中读取。这个方法就是帮助读取的
     *
     * @param name
     * @param c    初始颜色(为空时创建空调色板，超过最大颜色数的部分被忽略)
     */
    public Palette(String name, Color[] c) {
        owns = false;
        handle = null;
        inverse = false;
        this.name = name;
        // A null array gives an empty palette. Each branch preallocates maxColors slots in an
        // ordered Array, so adding colors below the limit never grows it.
        if (c == null) {
            colors = new Array<Color>(true, maxColors);
        } else if (c.length == maxColors) {
            colors = new Array<Color>(true, maxColors);
            // The given Color objects are stored as they are, not copied, unlike colors added
            // later through addColor.
            colors.addAll(c);
        } else {
            colors = new Array<Color>(true, maxColors);
            // A longer array is cut to its first maxColors entries and a log line is written. For
            // example, 5000 colors keeps indices 0 to 4095.
            int n = Math.min(maxColors, c.length);
            colors.addAll(c, 0, n);
            if (n < c.length)
                Gdx.app.log("Palette creation", name + "`.");
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * 将颜色添加到板上。如果调色板已经满了，先删除调色板上的第一个元素再添加。
     *
     * @param c
     */
    public void addAnyway(Color c) {
        if (spaceAvailable()) {
            addColor(c);
        } else {
            // Evicts the oldest entry at index 0, so a full palette behaves as a first-in
            // first-out list of recent colors, and the new copy lands at the end.
            colors.removeIndex(0);
            addColor(c);
        }
    }

    /**
     * 向调色板添加颜色(如果有空位)
     *
     * @param c
     */
    public void addColor(Color c) {
        if (spaceAvailable()) {
            // Stores a copy, so callers may keep changing their own Color afterwards. When the
            // palette is full the color is dropped without any notice.
            colors.add(new Color().set(c));
        }
    }

    /**
     * 如果调色板中还有位置可用，则返回'true'。
     */
    public boolean spaceAvailable() {
        return colors.size < maxColors;
    }

    /**
     * 将颜色移到调色板末尾
     */
    public void update(Color c) {
        // Removes the first entry that is equal by value (identity flag false) and then appends a
        // copy, which moves the color to the most recent position. If the color was absent and the
        // palette is full, nothing is added.
        colors.removeValue(c, false);
        addColor(c);
    }

    /**
     * 以JASC格式保存调色板 .pal 调色板格式
     */
    public boolean saveJASC() {
        OutputStream stream = null;
        try {
            // write(false) replaces the file contents rather than appending to them.
            stream = this.handle.write(false);
            return saveJASC((FileOutputStream) stream);
        } catch (Exception e) {
            Gdx.app.log("saveJASC", "无法保存到 JASC");
            return false;
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    /**
     * 以JASC格式保存调色板 .pal 调色板格式
     */
    public boolean saveJASC(OutputStream stream) {
        // Builds the whole file as one string: a header line, a version line, the real color
        // count, then one "r g b" line per color. Each channel is scaled to 0..255 and rounded, so
        // r=0.5 becomes 128.
        String out = "JASC-PAL\n" + "0100\n" + this.colors.size;
        for (int i = 0; i < colors.size; i++) {
            Color color = colors.get(i);
            out += "\n"
                    + String.valueOf(Math.round(color.r * 255)) + " "
                    + String.valueOf(Math.round(color.g * 255)) + " "
                    + String.valueOf(Math.round(color.b * 255));
        }
        //用黑色补齐到 256 种颜色
        for (int i = colors.size; i < 256; i++) {
            out += "\n0 0 0";
        }
        boolean success = true;
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(stream);
            writer.write(out);
        } catch (Exception e) {
            success = false;
        } finally {
            // Closing the writer also closes the stream the caller passed in.
            StreamUtils.closeQuietly(writer);
        }
        return success;
    }

    /**
     * 加载调色板ACT格式
     */
    public static Palette loadACT(InputStream file, String name) {
        Palette p;
        InputStream stream = null;
        try {
            stream = file;
            p = new Palette(name, null);

            Color c = new Color(1, 1, 1, 1);

            // ACT data is read as 256 consecutive byte triples with no header. Each byte is
            // divided by 255, so 255 becomes 1.0 and alpha is always opaque.
            for (int i = 0; i < 256; i++) {
                p.addColor(c.set(
                        ((float) stream.read()) / 255,
                        ((float) stream.read()) / 255,
                        ((float) stream.read()) / 255,
                        1)
                );
            }
            stream.close();
        } catch (IOException e) {
            Gdx.app.log("IOException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } catch (NumberFormatException e) {
            Gdx.app.log("NumberFormatException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return p;
    }

    /**
     * 加载调色板ACO格式 	.aco
     */
    public static Palette loadACO(InputStream file, String name) {
        DataInput stream = null;
        try {
            stream = new DataInput(file);
            Palette p = new Palette(name, null);

            Color c = new Color(1, 1, 1, 1);
            Vector3 v = new Vector3();

            // The stream must begin with an unsigned 16-bit version of 1. Any other value goes
            // through the IOException path, which logs and returns null.
            int version = stream.readUnsignedShort();
            if (version != 1) {
                stream.close();
                throw new IOException("Unexpected ACO format. Not starting with version 01");
            }

            boolean unknownSpaceColor = false;
            int n = stream.readUnsignedShort();
            // Each entry takes five unsigned shorts: a color-space type followed by four values,
            // of which only CMYK uses the fourth.
            for (int i = 0; i < n; i++) {
                int type = stream.readUnsignedShort();
                int val1 = stream.readUnsignedShort();
                int val2 = stream.readUnsignedShort();
                int val3 = stream.readUnsignedShort();
                int val4 = stream.readUnsignedShort();

                switch (type) {
                    case 0: //rgb
                        // 16-bit channels are divided by 65535, so 32768 gives about 0.5.
                        p.addColor(c.set(
                                ((float) val1) / 65535,
                                ((float) val2) / 65535,
                                ((float) val3) / 65535,
                                1));
                        break;
                    case 1: //hsb
                        p.addColor(ColorUtil.HSBtoRGB(
                                c, v.set(
                                        (float) val1 / 65535,
                                        (float) val2 / 65535,
                                        (float) val3 / 65535)));
                        break;
                    case 2: //CMYK
                        // Each value is inverted before conversion, so a stored 0 becomes 1.0.
                        p.addColor(ColorUtil.CMYKtoRGB(
                                c,
                                1 - ((float) val1) / 65535,
                                1 - ((float) val2) / 65535,
                                1 - ((float) val3) / 65535,
                                1 - ((float) val4) / 65535));
                        break;
                    case 4: //grayscale
                        // Grayscale uses a 0..10000 scale, so a stored 5000 gives a gray of 0.5.
                        float f = ((float) val1 / 10000);
                        p.addColor(c.set(f, f, f, 1));
                        break;
                    default:
                        // Entries in other color spaces are skipped. The flag produces one log
                        // line after the loop instead of one line per entry.
                        unknownSpaceColor = true;
                }
            }
            if (unknownSpaceColor) {
                Gdx.app.log("LoadACO", "Palette with unknown color space color. Maybe Pantone, Folcotone or HKS.");
            }
            stream.close();
            return p;
        } catch (IOException e) {
            Util.error("Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            Gdx.app.log("IOException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } catch (NumberFormatException e) {
            Util.error("Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            Gdx.app.log("NumberFormatException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载调色板JASC格式  .pal 加载使用*.pal
     */
    public static Palette loadJASC(InputStream file, String name) {
        BufferedReader stream = null;
        try {
            //定位文件和读取缓冲区的流.  [字符数]
            stream = new BufferedReader(new InputStreamReader(file), 3090);

            String tmp;
            // 第一行总是 "JASC-PAL"
            tmp = stream.readLine();
            // If the stream is empty, readLine returns null, and the catch-all handler turns the
            // resulting exception into a logged null result.
            if (tmp.compareTo("JASC-PAL") != 0) {
                Gdx.app.log("Unexpected file", "Unable to create '" + name + "' palette. File does not starts with JASC-PAL");
                Util.error("Unable to create '" + name + "' palette. File does not starts with JASC-PAL");
                return null;
            }
            // 忽略第二行
            stream.readLine();

            // 读取颜色数目
            int n = Integer.parseInt(stream.readLine());

            //创建空的调色板，用以填充颜色
            Palette p = new Palette(name, null);

            Color c = new Color(1, 1, 1, 1);
            int[] val = new int[3];

            //从文件读取颜色，遇到连续两个黑色时停止
            String[] arr;
            boolean alreadyBlack = false;
            for (int i = 0; i < n && p.spaceAvailable(); i++) {
                arr = stream.readLine().split(" ");
                int k = 0;
                // Splitting on single spaces leaves empty tokens wherever spaces repeat. These are
                // skipped, the first three numbers fill val, and a fourth number rejects the whole
                // file.
                for (int j = 0; j < arr.length; j++) {
                    if (arr[j] == null || arr[j].isEmpty() || arr[j].equals(" ")) {
                        continue;
                    } else if (k < 3) {
                        val[k] = Integer.parseInt(arr[j]);
                        k++;
                    } else {
                        Gdx.app.log("Unexpected palette", "Unable to create '" + name + "' palette. " + i + "th value is not a triplet.");
                        Util.error("Unable to create '" + name + "' palette. " + i + "th value is not a triplet.");
                        return null;

                    }
                }
                int r = val[0], g = val[1], b = val[2];
                if (r == 0 && g == 0 & b == 0) {
                    if (alreadyBlack) break;
                    alreadyBlack = true;
                } else {
                    alreadyBlack = false;
                }
                // Channels in 0..255 become floats in 0..1, with alpha set to opaque.
                p.addColor(c.set(((float) r) / 255, ((float) g) / 255, ((float) b) / 255, 1));
            }
            stream.close();
            p.handle = null;
            return p;
        } catch (IOException e) {
            Gdx.app.error("IOException", "Unable to create '" + name + "' palette . Message:" + e.getMessage());
            return null;
        } catch (NumberFormatException e) {
            Gdx.app.error("NumberFormatException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } catch (Exception e) {
            Gdx.app.error("error during palette creation", e.toString());
            return null;

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载调色板GPL格式  .gpl 加载使用*.gpl
     */
    public static Palette loadGPL(InputStream file, String name) {
        BufferedReader stream = null;
        try {
            //定位文件和读取缓冲区的流.  [字符数]
            stream = new BufferedReader(new InputStreamReader(file), 3090);

            String tmp;
            // 第一行必须是 "GIMP Palette"
            tmp = stream.readLine();
            // The header check ignores case, so "gimp palette" is also accepted.
            if (tmp.compareToIgnoreCase("GIMP Palette") != 0) {
                Gdx.app.log("Unexpected file", "Unable to create '" + name + "' palette. File does not starts with \"GIMP Palette\"");
                Util.error("Unable to create '" + name + "' palette. File does not starts with \"GIMP Palette\"");
                return null;
            }

            // 是palette名字?
            String[] arr;
            // A second line of the form "Name: X" replaces the caller's name with X, trimmed.
            tmp = stream.readLine();
            arr = tmp.split(":");
            if (arr.length == 2 && arr[0].compareToIgnoreCase("Name") == 0) {
                name = arr[1].trim();
            }

            // 0 - red,   1 - green,  2 - blue,  3 - name
            Pattern p = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(.*)$", Pattern.MULTILINE);
            Matcher m;

            //创建空调色板
            Palette palette = new Palette(name, null);
            Color c = new Color(1, 1, 1, 1);

            //逐行扫描，跳过注释和过短的行
            while ((tmp = stream.readLine()) != null) {
                // Lines shorter than five characters or starting with # are ignored. Other lines
                // must match three integers, then whitespace, then any name text: "255 128 0
                // Orange" gives 1.0, about 0.5 and 0. Colors past maxColors are dropped by
                // addColor, but the file is still read to its end.
                if (tmp.length() >= 5 && tmp.charAt(0) != '#') {
                    m = p.matcher(tmp);
                    if (m.matches()) {
                        palette.addColor(c.set(
                                Integer.parseInt(m.group(1)) / 255f,
                                Integer.parseInt(m.group(2)) / 255f,
                                Integer.parseInt(m.group(3)) / 255f,
                                1));
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            stream.close();

            palette.handle = null;
            return palette;
        } catch (IOException e) {
            Gdx.app.error("IOException", "Unable to create '" + name + "' palette . Message:" + e.getMessage());
            return null;
        } catch (NumberFormatException e) {
            Gdx.app.error("NumberFormatException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } catch (IndexOutOfBoundsException e) {
            Gdx.app.error("IndexOutOfBoundsException", "Unable to create '" + name + "' 调色板. 信息:" + e.getMessage());
            return null;
        } catch (Exception e) {
            Gdx.app.error("error during palette creation", e.toString());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从png或其他标准可读图像获取调色板。
     * 必须为给定的调色板提供图像字节。为了方便起见，name被用作调色板的名称。
     */
    public static Palette loadPixels(byte[] bytes, String name) {
        Pixmap pixmap;
        try {
            // Any failure to decode the bytes is logged and ends with null.
            pixmap = new Pixmap(bytes, 0, bytes.length);
        } catch (Exception e) {
            Gdx.app.log("Unable to load palette from image", e.getMessage());
            Util.error("Unable to load palette from this image:\n" + e.getMessage());
            return null;
        }

        Palette palette = new Palette(name, null);
        Color c = new Color();
        int added = 0;
        // Scanning stops as soon as the palette is full, so a large image contributes at most
        // maxColors colors, collected in row-major order.
        for (int y = 0; y < pixmap.getHeight() && palette.spaceAvailable(); y++) {
            for (int x = 0; x < pixmap.getWidth() && palette.spaceAvailable(); x++) {
                // getPixel returns RGBA8888, whose low byte is alpha, so only pixels with alpha
                // exactly 0 are skipped and partly transparent pixels still count.
                int i = pixmap.getPixel(x, y);
                // 跳过完全透明的像素
                if ((i & 0xFF) != 0) {
                    Color.rgba8888ToColor(c, i);
                    // Forcing alpha to 1 merges pixels that differ only in transparency and
                    // matches the opaque colors the other loaders produce.
                    c.a = 1;
                    // Duplicates are found by value with a linear search, so each pixel's check
                    // costs up to the current palette size.
                    if (!palette.colors.contains(c, false)) {
                        added++;
                        palette.addColor(c);
                    }
                }
            }
        }

        Gdx.app.log("Palette.loadPixels", "Loaded " + added + " colors from '" + name + "' image");

        // The pixmap is released only after its colors have been copied out.
        pixmap.dispose();
        return palette;
    }

    /**
     * 按色相和亮度生成标准颜色调色板。
     * 此调色板的名称为"一般"。
     */
    public static Palette generateStandardColors() {
        Palette palette = new Palette("一般", null);
        // Brightness runs 100, 80, ..., 0, and the hue step is 600 divided by brightness, so
        // brighter rows get more hues. That gives 60 hues at 100, 48 at 80, 36 at 60, 24 at 40, 12
        // at 20 and 6 at 0, where the step is fixed at 60: 186 colors in all.
        for (float i = 100; i >= 0; i -= 20) {
            for (float j = 0; j < 360; j += i > 0 ? 600f / i : 60) {
                palette.addColor(ColorUtil.HSBtoRGB(new Color(), j, 100, i));
            }
        }
        return palette;
    }

}
