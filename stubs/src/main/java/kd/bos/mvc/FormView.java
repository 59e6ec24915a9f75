// Stand-in for the kd.bos platform: an open form: its model, controls, page cache and what it shows.
package kd.bos.mvc;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    @Override
    public <T extends Control> T getControl(String key) { throw new UnsupportedOperationException(); }

    @Override
    public FormShowParameter getFormShowParameter() { throw new UnsupportedOperationException(); }

    @Override
    public IDataModel getModel() { throw new UnsupportedOperationException(); }

    @Override
    public IPageCache getPageCache() { throw new UnsupportedOperationException(); }

    @Override
    public String getPageId() { throw new UnsupportedOperationException(); }

    @Override
    public void setVisible(Boolean visible, String... keys) { throw new UnsupportedOperationException(); }

    @Override
    public void setEnable(Boolean enable, String... keys) { throw new UnsupportedOperationException(); }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) { throw new UnsupportedOperationException(); }

    @Override
    public void showTipNotification(String message) { throw new UnsupportedOperationException(); }

    @Override
    public void showErrorNotification(String message) { throw new UnsupportedOperationException(); }

    @Override
    public void showSuccessNotification(String message) { throw new UnsupportedOperationException(); }

    @Override
    public void showMessage(String message) { throw new UnsupportedOperationException(); }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) { throw new UnsupportedOperationException(); }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) { throw new UnsupportedOperationException(); }

    @Override
    public void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) { throw new UnsupportedOperationException(); }

    @Override
    public void showForm(FormShowParameter parameter) { throw new UnsupportedOperationException(); }

    @Override
    public void sendFormAction(IFormView view) { throw new UnsupportedOperationException(); }

    @Override
    public void download(String url) { throw new UnsupportedOperationException(); }

    @Override
    public void updateView(String key) { throw new UnsupportedOperationException(); }

    @Override
    public void updateView(String key, int row) { throw new UnsupportedOperationException(); }

    @Override
    public <T> T getService(Class<T> type) { throw new UnsupportedOperationException(); }

    @Override
    public Object invokeOperation(String operationKey) { throw new UnsupportedOperationException(); }

    @Override
    public void close() { throw new UnsupportedOperationException(); }
}
