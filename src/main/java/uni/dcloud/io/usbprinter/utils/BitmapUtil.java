/*
 * Turns a bitmap into printer bytes. resizeImage scales it to a width that is a multiple of 8, and
 * an 8-byte size header is written. Each row is then packed 8 pixels per byte, with grayPixle
 * brightness choosing dark (bit 1) or blank (bit 0).
 */
package uni.dcloud.io.usbprinter.utils;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * 把bitmap转换成打印数组信息
     */
    public static byte[] printBitmap(Bitmap bitmap, int mwidth) throws Exception {
        if (bitmap == null) throw new Exception("bitmap is null");

        // 先缩放为宽度是8的倍数的图片
        Bitmap resizeBitmap = resizeImage(bitmap, mwidth);
        int widthPixels = resizeBitmap.getWidth();
        int heightPixels = resizeBitmap.getHeight();
        //定义数组长度为我们打印图片的长度+头部的数据长度
        //头部数据
        int bytesLen = widthPixels / 8 * heightPixels + 8;
        // The array holds one bit per pixel plus the header, so a 384x300 image needs 48*300+8 =
        // 14408 bytes.
        byte[] data = new byte[bytesLen];
        int k = 0;
        //设置图片的打印模式
        data[k++] = 0x1D;
        data[k++] = 0x76;
        data[k++] = 0x30;
        data[k++] = 0x00;

        // Width is written in bytes and height in dots, each low byte first: width 384 gives 48, 0
        // and height 300 gives 44, 1.
        data[k++] = (byte) (widthPixels / 8 % 256);
        data[k++] = (byte) (widthPixels / 8 / 256);
        data[k++] = (byte) (heightPixels % 256);
        data[k++] = (byte) (heightPixels / 256);

        //位图数据
        int[] px = new int[8];
        // Pixel bytes start right after the 8 header bytes.
        int s = 8;
        //每8个横向像素点合成一个字节
        for (int i = 0; i < resizeBitmap.getHeight(); i++) {
            for (int j = 0; j < resizeBitmap.getWidth(); ) {
                for (int subJ = 0; subJ < 8; subJ++) {
                    // 灰度大于128的像素点取0（不打印），反之取1
                    int y  = grayPixle(resizeBitmap.getPixel(j + subJ,i));
                    // Gray 128 or less counts as dark, so mid-gray pixels print.
                    if (y > 128) {
                        px[subJ] = 0;
                    } else {
                        px[subJ] = 1;
                    }
                }
                // The leftmost pixel lands in the top bit, so pixels 1,0,0,0,0,0,0,1 give 129.
                int value =
                        px[0] * 128 +
                                px[1] * 64 +
                                px[2] * 32 +
                                px[3] * 16 +
                                px[4] * 8 +
                                px[5] * 4 +
                                px[6] * 2 +
                                px[7];

                data[s] = (byte) value;
                j += 8;
                s++;
            }
        }
        return data;
    }

    /**
     * 调整图片到合适的大小
     *
     * @param bitmap      源
     */
    private static Bitmap resizeImage(Bitmap bitmap, int w) {
        // 对位图进行缩放
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A width that is not a multiple of 8 is rounded up to the next one, so 380 becomes 384.
        // The height keeps the aspect ratio: 600x400 scaled to 384 wide gives 256 high.
        if (w % 8 > 0) {
            // 确保是8的倍数
            w = ((w / 8) + 1) * 8;
        }
        float scaleWidth = w;
        int nh = (int) (height * scaleWidth / width);
        return Bitmap.createScaledBitmap(bitmap, w, nh, true);
    }

    /**
     * 图片灰度的转化
     */
    private static int grayPixle(int color) {
        // Alpha is masked off, so a transparent pixel with zero color counts as black.
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = color & 0x000000FF;
        return  (int) ((float) red * 0.3F + (float) green * 0.59F + (float) blue * 0.11F);
    }
}
