// Stand-in for the kd.bos platform: form metadata by form id.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) { throw new UnsupportedOperationException(); }
}
