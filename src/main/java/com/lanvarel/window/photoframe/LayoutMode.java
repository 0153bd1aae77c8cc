package com.lanvarel.window.photoframe;

/**
 * 元素的布局方式
*/
enum LayoutMode{
	//绝对布局
	ABSOLUTE,

	//相对布局
	RELATIVE
}
