// Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview.view): one to three linked
// wheels (the second and third show the sub-lists of the items chosen before them).
package com.bigkoo.pickerview.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final WheelView[] mWheels = new WheelView[3];
    private List<List<T>> mOptions2Items;
    private List<List<List<T>>> mOptions3Items;

    public OptionsPickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        addTopBar();
        LinearLayout box = new LinearLayout(context);
        contentContainer.addView(box, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < 3; i++) {
            mWheels[i] = wheel(box, i);
        }
        mWheels[0].setOnItemSelectedListener(index -> updateOptions2());
        mWheels[1].setOnItemSelectedListener(index -> updateOptions3());
    }

    public void setPicker(List<T> optionsItems) {
        setPicker(optionsItems, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        mOptions2Items = options2Items;
        mOptions3Items = options3Items;
        mWheels[0].setAdapter(new ArrayWheelAdapter<>(options1Items));
        mWheels[0].setCurrentItem(0);
        updateOptions2();
    }

    private void updateOptions2() {
        mWheels[1].setVisibility(mOptions2Items == null ? View.GONE : View.VISIBLE);
        if (mOptions2Items != null) {
            int i1 = mWheels[0].getCurrentItem();
            mWheels[1].setAdapter(new ArrayWheelAdapter<>(i1 < mOptions2Items.size() ? mOptions2Items.get(i1) : new ArrayList<T>()));
            mWheels[1].setCurrentItem(0);
        }
        updateOptions3();
    }

    private void updateOptions3() {
        mWheels[2].setVisibility(mOptions3Items == null ? View.GONE : View.VISIBLE);
        if (mOptions3Items != null) {
            int i1 = mWheels[0].getCurrentItem();
            int i2 = mWheels[1].getCurrentItem();
            List<List<T>> lists = i1 < mOptions3Items.size() ? mOptions3Items.get(i1) : new ArrayList<List<T>>();
            mWheels[2].setAdapter(new ArrayWheelAdapter<>(i2 < lists.size() ? lists.get(i2) : new ArrayList<T>()));
            mWheels[2].setCurrentItem(0);
        }
    }

    @Override
    public void returnData() {
        if (mPickerOptions.optionsSelectListener != null) {
            mPickerOptions.optionsSelectListener.onOptionsSelect(mWheels[0].getCurrentItem(),
                    mWheels[1].getCurrentItem(), mWheels[2].getCurrentItem(), clickView);
        }
    }
}
