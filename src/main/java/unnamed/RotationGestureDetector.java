/*
 * Two-finger rotation detector fed with raw MotionEvents through onTouch. The first pointer down
 * and the next pointer down fix two pointer ids, store their positions and zero the total. Every
 * later move with both ids set computes the signed change in angle of the line joining them, adds
 * it to the total, stores the new positions and notifies the listener. Lifting or cancelling
 * clears an id, which stops updates until a new pointer goes down.
 */
package unnamed;

import android.view.MotionEvent;

public class RotationGestureDetector {
    private float firstX;
    private float firstY;
    private float secondX;
    private float secondY;

    private RotationListener listener;
    private boolean rotating;

    private float deltaAngle;
    private float totalAngle;

    private int firstPointerId;
    private int secondPointerId;

    public interface RotationListener {
        void onRotate(RotationGestureDetector gestureDetector);
    }

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
        this.firstPointerId = -1;
        this.secondPointerId = -1;
    }

    private float computeAngle(float secondX, float secondY, float firstX, float firstY,
                               float newSecondX, float newSecondY, float newFirstX, float newFirstY) {
        float previousAngle = (float) Math.atan2(secondY - firstY, secondX - firstX);
        float currentAngle = (float) Math.atan2(newSecondY - newFirstY, newSecondX - newFirstX);

        // The result is the previous atan2 angle minus the current one, in degrees, folded into
        // -180 to 180. A line going from 170 to -170 degrees gives 340, which is folded to -20.
        float angle = ((float) Math.toDegrees(previousAngle - currentAngle)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;

        return angle;
    }

    public float getTotalAngle() {
        return totalAngle;
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    public boolean isRotating() {
        return rotating;
    }

    public boolean onTouch(MotionEvent event) {
        boolean retVal;

        try {
            retVal = handleEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    private boolean handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                rotating = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger replaces the second id and restarts the gesture from the current
                // positions.
                secondPointerId = event.getPointerId(event.getActionIndex());
                firstX = event.getX(event.findPointerIndex(firstPointerId));
                firstY = event.getY(event.findPointerIndex(firstPointerId));
                secondX = event.getX(event.findPointerIndex(secondPointerId));
                secondY = event.getY(event.findPointerIndex(secondPointerId));
                totalAngle = 0;
                rotating = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both ids must still be set and at least two pointers must be present.
                if (event.getPointerCount() >= 2) {
                    if (firstPointerId != -1 && secondPointerId != -1) {
                        float newFirstX = event.getX(event.findPointerIndex(firstPointerId));
                        float newFirstY = event.getY(event.findPointerIndex(firstPointerId));
                        float newSecondX = event.getX(event.findPointerIndex(secondPointerId));
                        float newSecondY = event.getY(event.findPointerIndex(secondPointerId));

                        deltaAngle = computeAngle(secondX, secondY, firstX, firstY, newSecondX, newSecondY, newFirstX, newFirstY);
                        totalAngle += deltaAngle;

                        // Positions are replaced on each move, so deltaAngle is the change since
                        // the previous event.
                        firstX = newFirstX;
                        firstY = newFirstY;
                        secondX = newSecondX;
                        secondY = newSecondY;

                        if (listener != null) {
                            // rotating turns true only when a listener is registered.
                            rotating = true;
                            listener.onRotate(this);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                firstPointerId = -1;
                rotating = false;
                break;
            // Any non-primary pointer lifting clears the second id, while the first id stays until
            // up or cancel.
            case MotionEvent.ACTION_POINTER_UP:
                secondPointerId = -1;
                rotating = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                firstPointerId = -1;
                rotating = false;
                break;
        }

        return true;
    }

    /**
     * Clears only the rotating flag; ids, positions and angles are kept.
     */
    public void reset() {
        rotating = false;
    }
}
