// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview.view): year, month, day,
// hour, minute and second wheels (those setType shows) within the range; confirm reports the date,
// clamped to the range. The lunar flag is kept but the wheels always show solar dates.
package com.bigkoo.pickerview.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TimePickerView extends BasePickerView {
    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};
    private final WheelView[] mWheels = new WheelView[6];
    private final Calendar mStartDate;
    private final Calendar mEndDate;
    private boolean mLunarCalendar;

    public TimePickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        ViewGroup box;
        if (pickerOptions.layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(pickerOptions.layoutRes, contentContainer, false);
            contentContainer.addView(custom);
            pickerOptions.customListener.customLayout(custom);
            box = custom.findViewById(com.wt.gx.R.id.timepicker);
        } else {
            addTopBar();
            box = new LinearLayout(context);
            contentContainer.addView(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mStartDate = pickerOptions.startDate != null ? pickerOptions.startDate : new GregorianCalendar(1900, 0, 1);
        mEndDate = pickerOptions.endDate != null ? pickerOptions.endDate : new GregorianCalendar(2100, 11, 31, 23, 59, 59);
        // Only the year wheel follows the range here, since every year lists months 1 to 12 and
        // full days and times, so a date outside the range can be chosen and is only clamped on
        // confirm; the library's wheels limit the months and days offered in the first and last
        // years of the range.
        int[] first = {mStartDate.get(Calendar.YEAR), 1, 1, 0, 0, 0};
        int[] last = {mEndDate.get(Calendar.YEAR), 12, 31, 23, 59, 59};
        for (int i = 0; i < 6; i++) {
            mWheels[i] = wheel(box, i);
            mWheels[i].setVisibility(pickerOptions.type[i] ? View.VISIBLE : View.GONE);
            setRange(i, first[i], last[i]);
        }
        mWheels[0].setOnItemSelectedListener(index -> updateDays());
        mWheels[1].setOnItemSelectedListener(index -> updateDays());
        Calendar date = pickerOptions.date != null ? pickerOptions.date : Calendar.getInstance();
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        int[] base = {first[0], 0, 1, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            mWheels[i].setCurrentItem(date.get(fields[i]) - base[i]);
            if (i == 1) {
                updateDays();
            }
        }
    }

    private void setRange(int wheel, int first, int last) {
        List<String> items = new ArrayList<>();
        for (int value = first; value <= last; value++) {
            items.add((wheel > 2 && value < 10 ? "0" : "") + value + LABELS[wheel]);
        }
        mWheels[wheel].setAdapter(new ArrayWheelAdapter<>(items));
    }

    private void updateDays() {
        Calendar month = new GregorianCalendar(mStartDate.get(Calendar.YEAR) + mWheels[0].getCurrentItem(), mWheels[1].getCurrentItem(), 1);
        setRange(2, 1, month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void returnData() {
        if (mPickerOptions.timeSelectListener == null) {
            return;
        }
        Calendar calendar = new GregorianCalendar(mStartDate.get(Calendar.YEAR) + mWheels[0].getCurrentItem(),
                mWheels[1].getCurrentItem(), mWheels[2].getCurrentItem() + 1, mWheels[3].getCurrentItem(),
                mWheels[4].getCurrentItem(), mWheels[5].getCurrentItem());
        if (calendar.before(mStartDate)) {
            calendar = mStartDate;
        } else if (calendar.after(mEndDate)) {
            calendar = mEndDate;
        }
        mPickerOptions.timeSelectListener.onTimeSelect(calendar.getTime(), clickView);
    }

    public void setLunarCalendar(boolean lunar) {
        mLunarCalendar = lunar;
    }

    public boolean isLunarCalendar() {
        return mLunarCalendar;
    }
}
