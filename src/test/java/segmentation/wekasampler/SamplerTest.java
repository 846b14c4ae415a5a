/*
 * Checks the class counts and instances of the two Weka samplers: RegularSampler on a 4 x 3 RGB
 * image, and IsletsSampler on a 20 x 20 float stack and on an RGB image. In the GT, 255 marks
 * islet, 128 exocrine and 0 background.
 */
package segmentation.wekasampler;

import static org.junit.jupiter.api.Assertions.*;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import org.junit.jupiter.api.Test;

import segmentation.RGBtoHSB;

import weka.core.Instance;

class SamplerTest {

	@Test
	void regularSamplerTakesEveryPixelWithItsClass() {
		ColorProcessor cp = new ColorProcessor(4, 3);
		ByteProcessor gt = new ByteProcessor(4, 3, new byte[] { 0, 0, (byte) 255, (byte) 255, (byte) 128, 0, 0,
				(byte) 255, 0, 0, 0, (byte) 128 });
		for (int i = 0; i < 12; i++)
			cp.set(i, (20 * i) << 16 | 100 << 8 | 7 * i);
		RegularSampler sampler = new RegularSampler(12, 2);
		sampler.sample(cp, gt);
		// Counts add up over calls: one sample gives 3 islet, 2 exocrine and 7 background pixels,
		// and two give 6, 4 and 14.
		sampler.sample(cp, gt);
		assertEquals(6, sampler.getNIsl());
		assertEquals(4, sampler.getNExo());
		assertEquals(14, sampler.getNBg());
		assertEquals(24, sampler.getInstances().numInstances());
		Instance third = sampler.getInstances().get(2);
		// Instances follow pixel order, so the third is pixel 2 with its HSB values and the class
		// for GT 255.
		assertArrayEquals(RGBtoHSB.convert(40, 100, 14), new double[] { third.value(0), third.value(1), third.value(2) }, 1e-9);
		assertEquals("ClassI", third.stringValue(3));
		assertEquals("ClassE", sampler.getInstances().get(4).stringValue(3));
	}

	@Test
	void isletsSamplerTakesRegionsTheirSurroundAndABackgroundGrid() {
		ImageStack rgb = new ImageStack(20, 20);
		for (int c = 0; c < 3; c++)
			rgb.addSlice(new FloatProcessor(20, 20));
		ByteProcessor gt = new ByteProcessor(20, 20);
		gt.set(10, 10, 255);
		gt.set(3, 16, 128);
		IsletsSampler sampler = new IsletsSampler(400, 1, 1, 10);
		sampler.sample(rgb, gt);
		assertEquals(1, sampler.getNIsl());
		assertEquals(1, sampler.getNExo());
		// the squares of 11 px around both labelled pixels (121 + 81 cut by the border, 20 shared)
		// less those two, then the points of the 10 px grid outside them: (0, 0), (10, 0), (0, 10)
		assertEquals(121 + 81 - 20 - 2 + 3, sampler.getNBg());
		assertEquals(2 + 183, sampler.getInstances().numInstances());
		IsletsSampler fromRgb = new IsletsSampler(400, 1, 1, 10); // an RGB image is sampled alike
		// A zero RGB image gives the same 183 background samples as the zero float stack.
		fromRgb.sample(new ColorProcessor(20, 20), gt);
		assertEquals(183, fromRgb.getNBg());
		assertEquals(2 + 183, fromRgb.getInstances().numInstances());
	}
}
