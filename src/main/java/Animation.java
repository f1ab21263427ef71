final class Animation {

	int[] offsets;


	int[] pivots;


	int[] stepCounts;


	float[] keyTimes;


	float[][] keyVectors;

	private int totalFrames;
	private int frameIndex;
	private int segmentIndex;
	private int stepInSegment;
	private int startAngle;
	private final PerspectiveSprite owner;

	public Animation(PerspectiveSprite sprite, int totalTime) {
		owner = sprite;
		offsets = new int[3];
		pivots = new int[3];
		stepCounts = new int[2];
		keyTimes = new float[3];
		keyVectors = new float[3][3];
	}



	public final void start() {

		totalFrames = 1;
		for (int i = 0; i < stepCounts.length; i++) {
			totalFrames += stepCounts[i] - 1;
		}


		frameIndex = -1;
		segmentIndex = 0;
		stepInSegment = -1;
		startAngle = MathUtil.randomInt(4) * 90;


		nextFrame();
	}


	public final boolean hasNextFrame() {
		if (frameIndex + 1 < totalFrames) {
			return true;
		}
		return false;
	}


	public final void nextFrame() {
		if (!hasNextFrame()) throw new IllegalArgumentException("Animation not started.");


		frameIndex++;
		stepInSegment++;


		if (stepInSegment >= stepCounts[segmentIndex] - 1) {
			segmentIndex++;
			stepInSegment = 0;
		}
	}

	/**
	 * Applies the current animation frame's transform to the provided matrices.
	 *
	 * @param forwardTransform the matrix to receive the forward transform (required)
	 * @param mirrorTransform the matrix to receive the mirrored transform (optional, may be null)
	 */
	public final void applyTransforms(Matrix4 forwardTransform, Matrix4 mirrorTransform) {
		// Determine if we're at the last segment
		boolean isLastSegment;
		float currentKeyTime;
		float[] translation;

		if ((isLastSegment = segmentIndex == keyTimes.length - 1)) {
			// At last keyframe: use final values
			translation = keyVectors[segmentIndex];
			currentKeyTime = keyTimes[segmentIndex];
		} else {
			// Interpolate between keyframes
			float progress = stepInSegment / (float) (stepCounts[segmentIndex] - 1);

			// Interpolate key time
			currentKeyTime = keyTimes[segmentIndex]
					+ (keyTimes[segmentIndex + 1] - keyTimes[segmentIndex]) * progress;

			// Interpolate translation vector
			translation = new float[3];
			for (int axis = translation.length - 1; axis >= 0; axis--) {
				translation[axis] = keyVectors[segmentIndex][axis]
						+ (keyVectors[segmentIndex + 1][axis] - keyVectors[segmentIndex][axis]) * progress;
			}
		}

		// Build the forward transform:
		// initial rotation, translation, rotation about the pivot, closing rotation
		forwardTransform.setIdentity();
		forwardTransform.rotate(startAngle, 0, 0, 1);
		forwardTransform.translate(translation[0], translation[1], translation[2]);
		forwardTransform.translate(offsets[0], PerspectiveSprite.getAnimationOf(owner).offsets[1], offsets[2] - 1);
		forwardTransform.rotate(currentKeyTime, pivots[0], pivots[1], pivots[2]);
		forwardTransform.translate(-offsets[0], -offsets[1], -offsets[2] - -1);
		forwardTransform.rotate(PerspectiveSprite.getAngleOf(owner) - startAngle, 0, 0, 1);

		// Build the mirrored transform (if requested):
		// same steps with negated rotation angles and negated y translation
		if (mirrorTransform != null) {
			mirrorTransform.setIdentity();
			mirrorTransform.rotate(-startAngle, 0, 0, 1);
			mirrorTransform.translate(translation[0], -translation[1], translation[2]);
			mirrorTransform.translate(offsets[0], PerspectiveSprite.getAnimationOf(owner).offsets[1], offsets[2] - 1);
			mirrorTransform.rotate(-currentKeyTime, pivots[0], pivots[1], pivots[2]);
			mirrorTransform.translate(-offsets[0], -offsets[1], -offsets[2] - -1);
			mirrorTransform.rotate(startAngle - PerspectiveSprite.getAngleOf(owner), 0, 0, 1);
		}
	}
}
