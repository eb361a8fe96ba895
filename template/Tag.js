var libraries = libraries || {};

libraries["PACKAGE_NAME"] = {
	versionSuffix: "VERSION_NAME",
	config: {
/*~DATA*//*~DATA*/
	},
	script: function () {
/*~SCRIPT*//*~SCRIPT*/
	},
	pre: function () {
/*~PRE*//*~PRE*/
	},
	post: function () {
/*~POST*//*~POST*/
	}
};
