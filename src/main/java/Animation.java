/**
 * Plays a keyframed move: a translation plus a rotation about a pivot, stepped one frame at a time
 * between the keyAngles/keyVectors entries.
 */
final class Animation {

	int[] pivot;


	int[] axis;


	int[] stepCounts;


	float[] keyAngles;


	float[][] keyVectors;

	private int totalFrames;
	private int frameIndex;
	private int segmentIndex;
	private int stepInSegment;
	private int startAngle;
	private final PerspectiveSprite owner;

	public Animation(PerspectiveSprite sprite, int totalTime) {
		owner = sprite;
		pivot = new int[3];
		axis = new int[3];
		stepCounts = new int[2];
		keyAngles = new float[3];
		keyVectors = new float[3][3];
	}



	public final void start() {

		// Adjacent segments share their boundary frame, so each one adds stepCounts[i] - 1 frames.
		// With stepCounts {5, 3}: 1 + 4 + 2 = 7 frames.
		totalFrames = 1;
		for (int i = 0; i < stepCounts.length; i++) {
			totalFrames += stepCounts[i] - 1;
		}


		// Starts one before frame 0 and step 0, so the nextFrame() call below lands exactly on
		// them.
		frameIndex = -1;
		segmentIndex = 0;
		stepInSegment = -1;
		// Multiple of 90 about z. The closing rotation in applyTransforms subtracts it again.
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
		// Also thrown once every frame has been consumed, not only before start().
		if (!hasNextFrame()) throw new IllegalArgumentException("Animation not started.");


		frameIndex++;
		stepInSegment++;


		// The last step of a segment is shown as step 0 of the next one. With {5, 3}, frame 4 is
		// segment 1 step 0 and frame 6 is segment 2 step 0. Each count must be at least 2 so the
		// progress divisor is never zero.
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
		float currentAngle;
		float[] translation;

		// Only the final frame reaches the last keyframe index.
		if ((isLastSegment = segmentIndex == keyAngles.length - 1)) {
			// At last keyframe: use final values
			translation = keyVectors[segmentIndex];
			currentAngle = keyAngles[segmentIndex];
		} else {
			// Interpolate between keyframes
			float progress = stepInSegment / (float) (stepCounts[segmentIndex] - 1);

			// Interpolate the angle
			currentAngle = keyAngles[segmentIndex]
					+ (keyAngles[segmentIndex + 1] - keyAngles[segmentIndex]) * progress;

			// Interpolate translation vector
			translation = new float[3];
			for (int component = translation.length - 1; component >= 0; component--) {
				translation[component] = keyVectors[segmentIndex][component]
						+ (keyVectors[segmentIndex + 1][component] - keyVectors[segmentIndex][component]) * progress;
			}
		}

		// Build the forward transform:
		// initial rotation, translation, rotation about the pivot, closing rotation
		forwardTransform.setIdentity();
		forwardTransform.rotate(startAngle, 0, 0, 1);
		forwardTransform.translate(translation[0], translation[1], translation[2]);
		// These three calls rotate about (pivot x, pivot y, pivot z - 1). The order of the matrix
		// calls matters.
		forwardTransform.translate(pivot[0], pivot[1], pivot[2] - 1);
		forwardTransform.rotate(currentAngle, axis[0], axis[1], axis[2]);
		forwardTransform.translate(-pivot[0], -pivot[1], -pivot[2] + 1);
		// The first and last z rotations add up to the owner's angle.
		forwardTransform.rotate(owner.getAngle() - startAngle, 0, 0, 1);

		// Build the mirrored transform (if requested):
		// same steps with negated rotation angles and negated y translation
		if (mirrorTransform != null) {
			mirrorTransform.setIdentity();
			// Same sequence mirrored in y: angles and y translation are negated, the pivot is not.
			mirrorTransform.rotate(-startAngle, 0, 0, 1);
			mirrorTransform.translate(translation[0], -translation[1], translation[2]);
			mirrorTransform.translate(pivot[0], pivot[1], pivot[2] - 1);
			mirrorTransform.rotate(-currentAngle, axis[0], axis[1], axis[2]);
			mirrorTransform.translate(-pivot[0], -pivot[1], -pivot[2] + 1);
			mirrorTransform.rotate(startAngle - owner.getAngle(), 0, 0, 1);
		}
	}
}
