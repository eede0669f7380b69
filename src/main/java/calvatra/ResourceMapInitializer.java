/*
 * Collects Android resource ids into a map keyed by their resource names, then passes that map to
 * ResourceUtil. Entries are added in guarded groups, and any failure is reported through
 * RecordService with its stack trace instead of being thrown.
 */
package calvatra;

import android.util.Log;

import com.dtf.face.calvatra.R;
import com.dtf.face.log.RecordService;
import com.dtf.face.utils.ResourceUtil;

import java.util.HashMap;

public class ResourceMapInitializer {
    /**
     * Each call builds a new map from scratch, so the ResourceUtil call at the end receives only
     * the entries added during this run.
     */
    public static void buildResourceMap() {
        HashMap<String, Integer> resourceMap = new HashMap<>();
        // Each group is registered separately so a failure in one group is recorded without skipping the others.
        try {
            resourceMap.put("toyger_circle_progress_foreground", R.color.toyger_circle_progress_foreground);
        } catch (Throwable e) {
            // Log.getStackTraceString turns the caught Throwable into text, which is recorded as
            // the "errMsg" value.
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }
        try {
            resourceMap.put("dtf_audio_on", R.mipmap.dtf_audio_on);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }
        try {
            resourceMap.put("comm_stage_icon", R.mipmap.comm_stage_icon);
            resourceMap.put("comm_stage_finish_icon", R.mipmap.comm_stage_finish_icon);
            resourceMap.put("dtf_ocr_icon_notice", R.mipmap.dtf_ocr_icon_notice);
            resourceMap.put("ocr_take_photo_confirm", R.mipmap.ocr_take_photo_confirm);
            resourceMap.put("dtf_ocr_theme", R.color.dtf_ocr_theme);
            resourceMap.put("dtf_ocr_notice_bg", R.color.dtf_ocr_notice_bg);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }

        try {
            resourceMap.put("dtf_color_signal", R.color.dtf_color_signal);
            resourceMap.put("dtf_color_signal_gray", R.color.dtf_color_signal_gray);
            resourceMap.put("dtf_color_reading_signal_gray", R.color.dtf_color_reading_signal_gray);
            resourceMap.put("dtf_color_nfc_main_color", R.color.dtf_color_nfc_main_color);
            resourceMap.put("dtf_read_success", R.mipmap.dtf_read_success);
            resourceMap.put("dtf_read_error", R.mipmap.dtf_read_error);
            resourceMap.put("dtf_finger", R.mipmap.dtf_finger);
            resourceMap.put("dtf_idcard", R.mipmap.dtf_idcard);
            resourceMap.put("dtf_nfc_reading_bg", R.mipmap.dtf_nfc_reading_bg);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }

        // The map is handed over even if some groups failed, so it can hold fewer than its 17
        // possible entries.
        ResourceUtil.setResourceMap(resourceMap);
    }
}
