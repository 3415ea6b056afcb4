/*
 * Forms a color octree whose counters, palette and settings live in the shared Quantizer. Each
 * child halves its parent's cube on every channel, 16 children with alpha and 8 without, and nodes
 * sum the pixels they hold. Detached nodes fold into parents, storePaletteColor turns
 * pixel-holding nodes into palette entries, and findNearest matches colors against them.
 */
package app.form;

final class ColorNode {
	private Quantizer quantizer;
	ColorNode parent;
	ColorNode[] children;
	private int childCount;
	private int childIndex;
	private int level;
	int redCenter;
	int greenCenter;
	int blueCenter;
	int alphaCenter;
	long maxStamp;
	int pixelCount;
	int sumRed;
	int sumGreen;
	int sumBlue;
	int sumAlpha;
	int paletteIndex;

	ColorNode(Quantizer quantizer) {
		this.quantizer = quantizer;
		// The root is its own parent, which toString checks, and starts with the largest int
		// stamp.
		parent = this;
		children = new ColorNode[quantizer.hasAlpha ? 16 : 8];
		childIndex = 0;
		level = 0;
		maxStamp = 2147483647L;
		redCenter = 128;
		greenCenter = 128;
		blueCenter = 128;
		alphaCenter = 128;
	}

	ColorNode(ColorNode parent, int childIndex, int level) {
		quantizer = parent.quantizer;
		this.parent = parent;
		children = new ColorNode[quantizer.hasAlpha ? 16 : 8];
		this.childIndex = childIndex;
		this.level = level;
		quantizer.nodeCount++;
		// Every node created at maxDepth counts as one more palette entry.
		if (level == quantizer.maxDepth) {
			quantizer.paletteSize++;
		}
		parent.childCount++;
		parent.children[childIndex] = this;
		// Parsed as (1 << (8 - level)) >> 1: level 1 gives 64, so children sit at 64 or 192, and
		// level 2 gives 32 around those. Bits 0-3 of childIndex pick the upper side for red,
		// green, blue and alpha.
		int half = 1 << 8 - level >> 1;
		redCenter = parent.redCenter + ((childIndex & 1) > 0 ? half : -half);
		greenCenter = parent.greenCenter + ((childIndex & 2) > 0 ? half : -half);
		blueCenter = parent.blueCenter + ((childIndex & 4) > 0 ? half : -half);
		alphaCenter = parent.alphaCenter + ((childIndex & 8) > 0 ? half : -half);
	}

	/**
	 * Merges this node's count and sums into its parent so the parent's average still covers these
	 * pixels, then unlinks it; the node is unusable afterward.
	 */
	private void detach() {
		parent.childCount--;
		parent.pixelCount += pixelCount;
		parent.sumRed += sumRed;
		parent.sumGreen += sumGreen;
		parent.sumBlue += sumBlue;
		parent.sumAlpha += sumAlpha;
		parent.children[childIndex] = null;
		quantizer.nodeCount--;
		quantizer = null;
		parent = null;
	}

	/**
	 * Post-order, so children merge before their parent; removes every node at maxDepth.
	 */
	final void prune() {
		if (childCount != 0) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					children[i].prune();
				}
			}
		}
		if (level == quantizer.maxDepth) {
			detach();
		}
	}

	/**
	 * Post-order: detaches each node whose maxStamp is at most stamp after its children have
	 * folded into it, counts survivors holding pixels into paletteSize, and returns the smallest
	 * surviving maxStamp, starting from the passed minStamp.
	 */
	final long pruneByStamp(long stamp, long minStamp) {
		if (childCount != 0) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					minStamp = children[i].pruneByStamp(stamp, minStamp);
				}
			}
		}
		if (maxStamp <= stamp) {
			detach();
		} else {
			if (pixelCount != 0) {
				quantizer.paletteSize++;
			}
			if (maxStamp < minStamp) {
				minStamp = maxStamp;
			}
		}
		return minStamp;
	}

	final void storePaletteColor() {
		if (childCount != 0) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					children[i].storePaletteColor();
				}
			}
		}
		if (pixelCount != 0) {
			// Rounded average: sum 301 over 2 pixels gives (301 + 1) / 2 = 151.
			int avgRed = (sumRed + (pixelCount >> 1)) / pixelCount;
			int avgGreen = (sumGreen + (pixelCount >> 1)) / pixelCount;
			int avgBlue = (sumBlue + (pixelCount >> 1)) / pixelCount;
			int avgAlpha = (sumAlpha + (pixelCount >> 1)) / pixelCount;
			quantizer.palette[quantizer.paletteSize] = (avgAlpha & 0xff) << 24 | (avgRed & 0xff) << 16 | (avgGreen & 0xff) << 8 | avgBlue & 0xff;
			// Slots fill in post-order from the current paletteSize, children before parent.
			paletteIndex = quantizer.paletteSize++;
		}
	}

	/**
	 * Searches the whole subtree rather than one branch; strict less-than keeps the first node
	 * reaching a distance, so bestDistance must start high.
	 */
	final void findNearest(int red, int green, int blue, int alpha, NearestResult best) {
		if (childCount != 0) {
			for (int index = 0; index < children.length; index++) {
				if (children[index] != null) {
					children[index].findNearest(red, green, blue, alpha, best);
				}
			}
		}
		if (pixelCount != 0) {
			int color = quantizer.palette[paletteIndex];
			// Sum of squared channel differences, looked up from a table offset by 255.
			int distance;
			if (quantizer.hasAlpha) {
				int argAlpha = alpha;
				int argBlue = blue;
				int argGreen = green;
				int argRed = red;
				int packed = color;
				distance = ColorMapper.squares[(packed >> 16 & 0xff) - argRed + 255] + ColorMapper.squares[(packed >> 8 & 0xff) - argGreen + 255]
						+ ColorMapper.squares[(packed & 0xff) - argBlue + 255] + ColorMapper.squares[(packed >>> 24) - argAlpha + 255];
			} else {
				int argBlue = blue;
				int argGreen = green;
				int argRed = red;
				int packed = color;
				distance = ColorMapper.squares[(packed >> 16 & 0xff) - argRed + 255] + ColorMapper.squares[(packed >> 8 & 0xff) - argGreen + 255]
						+ ColorMapper.squares[(packed & 0xff) - argBlue + 255];
			}
			int value = distance;
			if (distance < best.bestDistance) {
				best.bestDistance = value;
				best.bestIndex = paletteIndex;
			}
		}
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		if (parent == this) {
			buffer.append("root");
		} else {
			buffer.append("node");
		}
		buffer.append(' ');
		buffer.append(level);
		buffer.append(" [");
		buffer.append(redCenter);
		buffer.append(',');
		buffer.append(greenCenter);
		buffer.append(',');
		buffer.append(blueCenter);
		buffer.append(']');
		return new String(buffer);
	}
}
