package calvatra;

import static org.junit.Assert.assertEquals;

import com.dtf.face.calvatra.R;
import com.dtf.face.utils.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceMapInitializerTest {
    @Test
    public void buildResourceMapHandsEveryNameWithItsIdToResourceUtil() {
        Map<String, Integer> expected = new HashMap<>();
        expected.put("toyger_circle_progress_foreground", R.color.toyger_circle_progress_foreground);
        expected.put("dtf_audio_on", R.mipmap.dtf_audio_on);
        expected.put("comm_stage_icon", R.mipmap.comm_stage_icon);
        expected.put("comm_stage_finish_icon", R.mipmap.comm_stage_finish_icon);
        expected.put("dtf_ocr_icon_notice", R.mipmap.dtf_ocr_icon_notice);
        expected.put("ocr_take_photo_confirm", R.mipmap.ocr_take_photo_confirm);
        expected.put("dtf_ocr_theme", R.color.dtf_ocr_theme);
        expected.put("dtf_ocr_notice_bg", R.color.dtf_ocr_notice_bg);
        expected.put("dtf_color_signal", R.color.dtf_color_signal);
        expected.put("dtf_color_signal_gray", R.color.dtf_color_signal_gray);
        expected.put("dtf_color_reading_signal_gray", R.color.dtf_color_reading_signal_gray);
        expected.put("dtf_color_nfc_main_color", R.color.dtf_color_nfc_main_color);
        expected.put("dtf_read_success", R.mipmap.dtf_read_success);
        expected.put("dtf_read_error", R.mipmap.dtf_read_error);
        expected.put("dtf_finger", R.mipmap.dtf_finger);
        expected.put("dtf_idcard", R.mipmap.dtf_idcard);
        expected.put("dtf_nfc_reading_bg", R.mipmap.dtf_nfc_reading_bg);

        ResourceMapInitializer.buildResourceMap();

        assertEquals(expected, ResourceUtil.getResourceMap());
    }
}
