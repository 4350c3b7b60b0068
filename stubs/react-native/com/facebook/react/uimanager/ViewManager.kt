// Stand-in for React Native's ViewManager; this project has none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
