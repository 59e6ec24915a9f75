// Stand-in for the kd.bos platform: a form plug-in, as callbacks name it.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
