package app.securityapp.securityapp.util;

import com.dinuscxj.refresh.IDragDistanceConverter;

/**
 * Damped pull: the list follows the finger less and less the further it is pulled, and never moves
 * more than twice the refresh distance. A pull of about 1.4 times the refresh distance reaches it.
 */
public class DragDistanceConverterEg implements IDragDistanceConverter {

    @Override
    public float convert(float scrollDistance, float refreshDistance) {
        if (scrollDistance <= 0 || refreshDistance <= 0) {
            return 0;
        }
        float max = 2 * refreshDistance;
        return (float) (max * (1 - Math.exp(-scrollDistance / max)));
    }
}
