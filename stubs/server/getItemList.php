{
	"itemVer": 3,
	"item_tasklist": [
		{"ID": "101", "startTime": "2020-01-01", "endTime": "2037-12-31", "subID": "all", "periodType": "", "durationHour": "0"},
		{"ID": "102", "startTime": "2020-01-06", "endTime": "2037-12-31", "subID": "0", "periodType": "week", "durationHour": "0"},
		{"ID": "103", "startTime": "2020-01-01", "endTime": "2021-01-01", "subID": "all", "periodType": "", "durationHour": "0"}
	],
	"item_tasklist_fields": ["ID", "startTime", "endTime", "subID", "periodType", "durationHour"],
	"item_remotefiles": [
		{"ID": "iap_offer", "RemoteFile": "iap_offer.png", "RemoteFileVer": "1", "FormatVer": "1"},
		{"ID": "map2", "RemoteFile": "map2.png", "RemoteFileVer": "1", "FormatVer": "1", "manual": 1}
	]
}
