package imgreader;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.File;

import valnoren.JPreferencesStorage;

/**
 * Reads the image files of a folder whose names match a pattern, in name order,
 * one image per file.
 */
public class FileImgReader implements Reader {

    private final File[] files;
    private int next = 0;
    private int crop = 0;

    private FileImgReader(Builder builder) {
        files = new JPreferencesStorage().getDirList(builder.pattern, builder.path);
    }

    private ImagePlus open(File file) {
        ImagePlus img = IJ.openImage(file.getPath());
        if (img == null || crop <= 0)
            return img;
        ImageProcessor ip = img.getProcessor();
        ip.setRoi(crop, crop, ip.getWidth() - 2 * crop, ip.getHeight() - 2 * crop);
        return new ImagePlus(img.getTitle(), ip.crop());
    }

    @Override
    public ImagePlus getImage() {
        ImagePlus img = null;
        while (img == null && next < files.length)
            img = open(files[next++]);
        return img;
    }

    @Override
    public void reset() {
        next = 0;
    }

    @Override
    public void setCrop(int crop) {
        this.crop = crop;
    }

    public static class Builder {
        private final String path;
        private final String pattern;

        /**
         * @param path       folder of the images
         * @param pattern    part of the file names (a regular expression)
         * @param extensions not used: the folder's listing keeps only image files
         */
        public Builder(String path, String pattern, String[] extensions) {
            this.path = path;
            this.pattern = pattern;
        }

        public FileImgReader build() {
            return new FileImgReader(this);
        }
    }
}
