/**
 * Maps integer keys to fixed display strings for the game's labels, menus, mission titles and
 * briefings, all through one switch in getText. Keys fall in bands: low numbers for actions,
 * buildings, research, upgrades, shop and options; 500 to 509 for mission titles; 1000 and up for
 * longer English tutorial and briefing text. Before any lookup, getText compares the static
 * guardKey8 with GuardTable.keys[8] and returns null when they differ. The looked-up string is
 * kept in the instance field text, so a result can depend on earlier calls to the same object.
 */
public class LocalizedStrings
{
	/**
	 * Holds the latest lookup result. It starts empty and only a matching case overwrites it, so
	 * an unmatched key returns whatever the previous call stored: getText(2) followed by
	 * getText(13) yields "yes" both times.
	 */
	private String text = "";
	
	/**
	 * Needs no setup, because every string is assigned inside getText.
	 */
	public LocalizedStrings() {}
	
	//Strings:********************************************************
	public String getText(int key) {
		// integrity check against the shared guard table
		if(guardKey8 != GuardTable.keys[8])
			return null;
		
		// Each case only assigns text and breaks, with no fall-through. Gaps in the numbering,
		// such as 13, 14 or 16 to 19, have no case and go to default.
		switch(key) {
		
		case 1:	text = "星影传说";
				break;
				
		case 2:	text = "yes";
				break;
				
		case 3: text = "no";
				break;
				
		case 4: text = "on";
				break;
				
		case 5: text = "off";
				break;
				
		case 6: text = "完成";
				break;
		
		case 7: text = "退出";
				break;
				
//action-Strings
		case 8: text = "处理:";
				break;
				
		case 9:	text = "返回";
				break;
				
		case 10: text = "选择：";
				break;
				
		case 11: text = "待命";
				break;
				
		case 12: text = "建造";
				break;
				
		case 15: text = "您确定吗？";
				break;
				
//building-Strings
		case 20: text = "工厂(30)";
				break;
				
		case 21: text = "矿场(50)";
				break;
				
		case 22: text = "防御塔(25)";
				break;
				
		case 23: text = "修理厂(50)";
				break;
				
		case 24: text = "传送门(30)";
				break;
				
		case 25: text = "空指部(40)";
				break;
				
		case 26: text = "火箭塔(15)";
				break;
				
		case 27: text = "防空塔(15)";
				break;
				
//Building-action-Strings
		case 30: text = "生产:";
				break;
				
		case 31: text = "激光兵(10)";
				break;
				
		case 32: text = "打击者(15)";
				break;
				
		case 33: text = "火箭兵(20)";
				break;
				
		case 34: text = "建造者(10)";
				break;
				
		case 35: text = "蝙蝠(20)";
				break;
				
		case 36: text = "飞行建筑(20)";
				break;
				
		case 40:	text = "计算";
				break;
				
		case 41:	text = "处理中...";
				break;
				
		case 42: text = "继续";
				break;
				
		case 43: text = "需要:";
				// Keys 43 and 44 give the same label, as do 72 and 124, so either key of a pair
				// produces identical output.
				break;
				
		case 44: text = "需要:";
				break;
				
		case 45: text = "帐目:";
				break;
				
		case 46: text = "升级购买";
				break;
				
//Forschungs-Strings
		case 50: text = "单位";
				break;
				
		case 51: text = "额外兵";
				break;
				
		case 52: text = "激光兵";
				break;
				
		case 53: text = "快速开火";
				break;
				
		case 54: text = "+20%";
				break;
				
		case 55: text = "所有单位";
				break;
				
		case 56: text = "火箭";
				break;
				
		case 57: text = "打击者";
				break;
				
		case 58: text = "所有激光";
				break;
				
//Gebäude-Upgrade-Strings
		case 60: text = "更快";
				break;
				
		case 61: text = "启动中";
				break;
				
		case 62: text = "提高伤害";
				break;
				
		case 63: text = "塔";
				break;
				
		case 64: text = "矿";
				break;
				
		case 65: text = "增加生命";
				break;
				
		case 66: text = "加速50%";
				break;
				
		case 67: text = "获得激光";
				break;
				
		case 68: text = "范围+1";
				break;
				
//Einkauf-Strings
		case 69: text = "完成升级";
				break;
				
		case 70:	text = "向上";
				break;
				
		case 71: text = "购买";
				break;
				
		case 72: text = "下一任务";
				break;
				
		case 73: text = "不能购买更多";
				break;
				
		case 74: text = "升级装备...";
				break;
				
		case 75: text = "不买";
				break;
				
		case 76: text = "安装了";
				break;
				
		case 77: text = "金钱不够";
				break;
		
//Optionen-Strings
		case 80: text = "大小";
				break;
		case 100: text = "下一步";
				break;
				
		case 101: text = "新游戏";
				break;
				
		case 102: text = "继续游戏";
				break;
				
		case 103: text = "声音";
				break;
				
		case 104: text = "积分榜";
				break;
				
		case 105: text = "开始任务";
				break;
				
		case 110: text = "简单";
				break;
				
		case 111: text = "中等";
				break;
				
		case 112: text = "困难";
				break;
				
		case 120: text = "选项";
				break;
				
		case 121: text = "快速前进";
				break;
				
		case 122: text = "菜单";
				break;
				
		case 123: text = "目的达到";
				break;
				
		case 124: text = "下一任务";
				break;
				
		case 125: text = "评价";
				break;
				
		case 126: text = "重新玩";
				break;
				
		case 127: text = "任务失败";
				break;
		
		case 150: text = "高级矿工";
				break;
				
		case 151: text = "你的积分";
				break;
				
		case 152: text = "非常好!";
				break;
				
		case 153: text = "新的";
				break;
				
		case 154: text = "Good try";
				break;
				
		case 155: text = "no new";
				break;
				
//Nachrichten-Strings
		case 160: text = "你需要";
				break;
				
		case 161: text = "金矿";
				break;
				
		// Key 162 explicitly sets the empty string, so unlike an unmatched key it does clear any
		// earlier result.
		case 162: text = "";
				break;
		
//Tutorial-Strings************************************************
//top-line
		case 500: text = "第一次接触";
				break;
				
		case 501: text = "最后一人的战役";
				break;
				
		case 502: text = "拯救中心";
				break;
				
		case 503: text = "急速冲锋";
				break;
				
		case 504: text = "陷阱";
				break;
				
		case 505: text = "陆地战役";
				break;
				
		case 506: text = "最前线";
				break;
				
		case 507: text = "孵化";
				break;
				
		case 508: text = "战役边界";
				break;
				
		case 509: text = "最后的战役";
				break;
				
//body-text
		case 1000: text = "Welcome back, commander. Its nice to meet you again. Your job is to get as many minerals as possble for the sake of our company. You can direct your units by selecting them (5) and choosing a target to go (press 5 again). Feel free to use the possibility of mass transportation (press 1). Good luck on your new missions. (more help at: www.help-site.example)  ";
				break;
				
		// The tutorial and briefing texts from 1000 on are English and end in trailing spaces,
		// unlike the short labels above them.
		case 1001:text = "This a creator-unit. Create buildings with this unit. (press 5 twice). We ll need to build a mining-station close to valueable mineral-fields immediatly.  ";
				break;

		case 1002:text = "IMPORTANT: Make sure to have a unit at the bottom of the mining-station to keep the process of mining active.  ";
				break;
				
		case 1003:text = "This is a millitary unit. Use them to get rid of these evil alien defenders.  ";
				break;
				
		case 1004:text = "Use your factories to produce new units (press 5 on building)  ";
				break;
		
		case 1005:text = "Place units into the workstation to repair them.  ";
				break;
		
		case 1006:text = "You ll have to build at least another teleporter to have a destination for teleported units.  ";
				break;
				
		case 1007:text = "You can upgrade your defense-turrets for a few minerals. (press 5 on building)  ";
				break;
				
//top-line-briefing
		case 1009:text = "Good morning, commander, and welcome to the briefing of your next mission: ";
				break;

//body-text-briefing
		case 1010:text = "We have found severall sources of minerals, which we ll need to accuire under any circumstances.  ";
				break;
				
		case 1011:text = "The enemy uses defense-turrets, which we can destroy easily with our rocket-bots.  ";
				break;
				
		case 1012:text = "There is a massive ammount of enemy defense-turrets, which need to be destroyed with our rocket-bots.  ";
				break;
				
		case 1013:text = "Alien spawning pools have to be destroyed a.s.a.p. to avoid the spawning of new enemys.  ";
				break;
				
		case 1014:text = "A large ammount of alien spawning pools need to be destroyed to condemn the spawning of new enemys.  ";
				break;
				
		case 1015:text = "Satalites report, that the aliens have captured some of our bots. If we can free them, we ll have additional support.  ";
				break;
				
		case 1016:text = "Some valuable regions can not be reached by ground. We ll need to build flyers to get access to these areas.  ";
				break;
				
		case 1017:text = "We ll need to unite our other forces to increase the chances of this mission.   ";
				break;
				
		case 1050:text = "Good luck, commander! (press 0 for options-menu)  ";
				break;
					
		// Leaves text as it was rather than resetting it, which is why an unknown key repeats the
		// last result instead of giving an empty string or null.
		default:
				break;
		}
	
		// Returns the shared field, which reflects this call's key only when that key matched a
		// case. The method returns null only from the guard check before the switch.
		return text;
	}
	
	//GuardKeys
	public static int guardKey8 =	0xE8DD;
	/**
	 * Only guardKey8 takes part in the check in getText. These further public static ints carry no
	 * logic within this class, and guardKey11 and guardKey13 hold the same value.
	 */
	public static int guardKey9 =	0x0211;
	public static int guardKey10 =	0x69D9;
	public static int guardKey11 =	0xBFCC;
	public static int guardKey12 =	0xF5A6;
	public static int guardKey13 =	0xBFCC;
}
