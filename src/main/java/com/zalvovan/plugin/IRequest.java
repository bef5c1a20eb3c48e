package com.zalvovan.plugin;

/** A plugin that serves requests of the session (profile, e-mail), listed in res/xml/nmplugin.xml. */
public interface IRequest extends ISessionPlugin {
}
