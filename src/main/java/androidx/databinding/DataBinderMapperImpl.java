package androidx.databinding;

/**
 * DataBindingUtil's static initializer does `new androidx.databinding.DataBinderMapperImpl()`:
 * the Android build generates this class into every app; the app must ship it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Without this mapper, the app's own layouts get no generated binding.
        addMapper(new com.zaltatro.DataBinderMapperImpl());
    }
}
