package androidx.databinding;

/**
 * The mapper DataBindingUtil loads, as the Android build generates it: it merges the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Lookups for the app's layouts go to the app's own generated mapper.
        addMapper(new com.landefen.app.DataBinderMapperImpl());
    }
}
