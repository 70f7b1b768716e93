// Stand-in for the integration server's flow service pub.flow:tracePipeline.
package pub;

import com.wm.data.IData;
import com.wm.util.Debug;

public class flow {
    /** Writes the pipeline to the server log (the debug log, on standard error). */
    public static void tracePipeline(IData pipeline) {
        Debug.log(1, "pub.flow:tracePipeline", String.valueOf(pipeline));
    }
}
