/*
 * STAND-IN for the game's server, which is not part of this project. It lets the MIDlet run on
 * this machine: it answers the network test, the login, the role list, a world menu, private
 * messages and a fight from what the client sends, keeping the accounts and the fights in memory.
 * Run: java stubs/GameServer.java [port]   (port 7070 by default, the MIDlet's Game-Server)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    static final char GS = '\u001d';
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, List<String[]>> roles = new HashMap<>();
    static int accounts = 1000;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        System.out.println("game server stand-in on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Session(socket).run()).start();
        }
    }

    static class Unit {
        String name, sprite;
        int id, side, hp = 100, mp = 100;
        Unit(String name, String sprite, int id, int side) {
            this.name = name;
            this.sprite = sprite;
            this.id = id;
            this.side = side;
        }
    }

    static class Session {
        final Socket socket;
        PrintWriter out;
        String account;
        String role;
        List<Unit> units;
        String playerCommand;
        boolean auto;
        boolean over;
        int round;

        Session(Socket socket) {
            this.socket = socket;
        }

        void send(String line) {
            synchronized (this) {
                out.print(line + "\n");
                out.flush();
            }
        }

        void run() {
            try (Socket s = socket) {
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null;) {
                    System.out.println("<- " + line.replace('\u001c', '^').replace('\u0016', '^'));
                    synchronized (GameServer.class) {
                        handle(line);
                    }
                }
            } catch (Exception e) {
                System.out.println("session ended: " + e);
            }
        }

        void handle(String line) {
            if (line.startsWith("getua ")) {
                // the record the network test stores: '.'-separated fields, no phone number found
                send("net." + line.substring(6) + ".ok.stand-in.none");
                return;
            }
            if (line.startsWith("login ")) {
                int sep = line.indexOf('\u001e');
                String usr = line.substring(6, sep), pwd = line.substring(sep + 1);
                if (usr.isEmpty()) {
                    // a quick login without an account: a new one is made and handed back
                    usr = "u" + (++accounts);
                    pwd = String.valueOf(100000 + (int) (Math.random() * 900000));
                    passwords.put(usr, pwd);
                    send("<logon" + usr + '\u001e' + pwd);
                    return;
                }
                if (!passwords.containsKey(usr)) {
                    passwords.put(usr, pwd);
                }
                if (!passwords.get(usr).equals(pwd)) {
                    send("<pmg>密码错误。");
                    return;
                }
                account = usr;
                roles.computeIfAbsent(usr, k -> new ArrayList<>());
                sendRoles();
                return;
            }
            if (account == null) {
                send("<pmg>请先登录。");
                return;
            }
            List<String[]> list = roles.get(account);
            if (line.startsWith("<create>")) {
                String[] role = line.substring(8).split(":", 2);
                boolean taken = false;
                for (List<String[]> l : roles.values()) {
                    for (String[] r : l) {
                        taken |= r[1].equals(role[1]);
                    }
                }
                if (taken || list.size() >= 3 || role[1].trim().isEmpty()) {
                    send("<pmg>这个名字不能用，请换一个。");
                    send("<r>create");
                } else {
                    list.add(role);
                    sendRoles();
                }
            } else if (line.startsWith("sel ") || line.startsWith("del ")) {
                int slot = Integer.parseInt(line.substring(4).trim()) - 1;
                if (slot < 0 || slot >= list.size()) {
                    send("<pmg>没有这个角色。");
                    sendRoles();
                } else if (line.startsWith("del ")) {
                    list.remove(slot);
                    sendRoles();
                } else {
                    role = list.get(slot)[1];
                    send("<r>walk");
                    send("<smg>" + role + "，欢迎来到心跳世界！");
                    worldMenu();
                    send("<imold(im:101" + GS + "2001" + GS + "小红" + GS + "北京)>你好，一起组队吗？");
                    send("<imold(im:102" + GS + "2001" + GS + "小红" + GS + "北京)>我在新手村等你。");
                    send("<imold(im:103" + GS + "2002" + GS + "老王" + GS + "上海)>收购野狼皮，价格好说。");
                }
            } else if (line.equals("?")) {
                worldMenu();
            } else if (line.equals("people")) {
                send("<menu(x:near )(g:c)>附近的人|[p1]李四\u0018abcdg;[gift]送花;[bye]道别|[p2]王五\u0018abf");
            } else if (line.equals("near ?")) {
                send("<smg>附近的人都还在。");
            } else if (line.equals("talk")) {
                send("<menu(@)(x:talk )(g:c)>说话|[1你要对大家说什么？]对大家说|[\u001ctalk_smile]微笑");
            } else if (line.equals("notice")) {
                send("<pmg(x:notice )(c:[ok]知道了|[more]更多)>公告" + GS + "欢迎来到心跳世界，打怪升级，结交朋友。");
            } else if (line.startsWith("talk ")) {
                send("<msg>" + role + "说：" + line.substring(5));
            } else if (line.contains("imAcc ")) {
                String[] words = line.substring(line.indexOf("imAcc ") + 6).split(" ");
                if (words[1].equals("info")) {
                    send("<pmg>交友信息" + GS + "编号" + words[0] + "，喜欢打怪和聊天。");
                } else if (words[1].equals("photo")) {
                    send("<pmg>交友相册" + GS + "编号" + words[0] + "还没有上传照片。");
                } else {
                    send("<msg>已经请求加" + words[0] + "为好友。");
                }
            } else if (line.equals("\u001cxy_flist")) {
                send("<pmg>好友列表" + GS + "小红（在线）" + '\u001a' + "老王（离线）");
            } else if (line.startsWith("\u0016xxim ")) {
                String[] words = line.substring(6).split(" say ", 2);
                send("<msg>已把私聊消息发给" + words[0] + "。");
            } else if (line.equals("fight")) {
                startFight();
            } else if (units != null && !over) {
                fightCommand(line);
            } else if (line.equals("eft")) {
                if (over) {
                    units = null;
                    over = false;
                    send("<r>walk");
                    worldMenu();
                }
            } else {
                send("<msg>服务器收到：" + line.replace('\u001c', ' ').trim());
            }
        }

        void sendRoles() {
            StringBuilder line = new StringBuilder("<r>charset");
            List<String[]> list = roles.get(account);
            for (int i = 0; i < list.size(); i++) {
                line.append("|[").append(i + 1).append(']').append(list.get(i)[0]).append(':').append(list.get(i)[1]);
            }
            send(line.toString());
        }

        void worldMenu() {
            send("<menu(g:a)(c:[ look]查看|[ talk]交谈|[ trade]交易)>{p}新手村|[news]看新闻|[npc 7]王老板\u0018z"
                    + "|[npc 8]铁匠\u001801|[people]附近的人|[talk]说话|[notice]公告|[\u001b<imshow]私聊消息|[fight]野外打怪");
        }

        void startFight() {
            units = new ArrayList<>();
            units.add(new Unit(role, "54", 1, 0));
            units.add(new Unit(":小黄", "62", 2, 0));
            units.add(new Unit("野狼", "61", 11, 1));
            units.add(new Unit("野狼王", "61", 12, 1));
            playerCommand = null;
            round = 0;
            send("<r>fight");
            int[] slots = { 1, 2, 1, 2 };
            for (int i = 0; i < units.size(); i++) {
                Unit u = units.get(i);
                send("<r>person " + u.side + "2" + slots[i] + ": " + u.name + "," + u.sprite + "," + u.id + "," + u.hp + "," + u.mp + ",0");
            }
            send("<r>skill <menu(x:skill )(g:b)>技能|[fire]火球术\u0018s1|[heal]治疗术\u0018s0|[storm]风暴\u0018s2");
            send("<r>item <menu(x:item )(g:b)>物品|[1]红药水\u0018s0|[2]飞刀\u0018s1");
            send("<r>ownpet1");
            send("<r>pets<menu(x:pskill )(g:b)>副官技能|[bite]撕咬\u0018s1");
        }

        Unit unit(int id) {
            for (Unit u : units) {
                if (u.id == id) {
                    return u;
                }
            }
            return null;
        }

        Unit firstLiving(int side) {
            for (Unit u : units) {
                if (u.side == side && u.hp > 0 && !u.name.startsWith(":")) {
                    return u;
                }
            }
            for (Unit u : units) {
                if (u.side == side && u.hp > 0) {
                    return u;
                }
            }
            return null;
        }

        void fightCommand(String line) {
            if (line.equals("~f9")) {
                auto = !auto;
                send("<r>auto " + (auto ? 1 : 0));
                if (auto) {
                    new Thread(this::autoFight).start();
                }
                return;
            }
            String cmd = line.replace("\u001c", "");
            boolean quick = cmd.matches("f[137]");
            if (cmd.equals("f1")) {
                cmd = "attack " + firstLiving(1).id;
            } else if (cmd.equals("f3")) {
                cmd = "item 1 1";
            } else if (cmd.equals("f7")) {
                cmd = "skill fire " + firstLiving(1).id;
            } else if (cmd.equals("eft")) {
                return;
            }
            boolean petCommand = cmd.startsWith("pet") || cmd.startsWith("pskill");
            if (!petCommand && !quick && unit(2).hp > 0) {
                // the pet acts after the player: the round waits for its command
                playerCommand = cmd;
                return;
            }
            String first = petCommand ? playerCommand : cmd;
            playerCommand = null;
            List<String> acts = new ArrayList<>();
            int[] base = { 0 };
            if ("escape".equals(first)) {
                acts.add("<r>act7,0,你逃跑了");
                acts.add("<r>act9,3");
                over = true;
                sendRound(acts, true);
                return;
            }
            if (first != null) {
                act(unit(1), first, acts, base);
            }
            if (petCommand) {
                act(unit(2), cmd, acts, base);
            }
            for (Unit u : units) {
                if (u.side == 1 && u.hp > 0) {
                    Unit target = firstLiving(0);
                    if (target != null) {
                        hit(u, target, 8 + (int) (Math.random() * 8), null, acts, base);
                    }
                }
            }
            boolean won = firstLiving(1) == null, lost = firstLiving(0) == null;
            if (won || lost) {
                acts.add("<r>act7," + base[0] + "," + (won ? "战斗胜利" : "战斗失败"));
                base[0] += 3;
                over = true;
            }
            acts.add("<r>act9," + base[0]);
            sendRound(acts, over);
        }

        void sendRound(List<String> acts, boolean end) {
            round++;
            for (String a : acts) {
                send(a);
            }
            for (Unit u : units) {
                send("<r>lm," + u.id + "," + Math.max(u.hp, 0) + "," + u.mp);
            }
            if (end) {
                auto = false;
                send("<r>endfight");
                send("<r>auto 0");
            }
        }

        /** One unit's action: "attack id", "peta id", "skill name id", "pskill name id", "item n id". */
        void act(Unit actor, String cmd, List<String> acts, int[] base) {
            String[] w = cmd.split(" ");
            Unit target = w[w.length - 1].matches("\\d+") ? unit(Integer.parseInt(w[w.length - 1])) : null;
            if (w.length < 2) {
                return;
            }
            if (target == null || target.hp <= 0) {
                target = firstLiving(w[0].equals("item") && w[1].equals("1") || w[1].equals("heal") ? 0 : 1);
            }
            if (target == null) {
                return;
            }
            if (w[0].equals("item") && w[1].equals("1") || w[0].equals("skill") && w[1].equals("heal")) {
                target.hp = Math.min(100, target.hp + 30);
                acts.add("<r>act0," + base[0] + "," + actor.id + ",,+30,,fire");
                base[0] += 4;
            } else if (w[0].equals("skill") || w[0].equals("pskill") || w[0].equals("item")) {
                actor.mp = Math.max(0, actor.mp - 10);
                acts.add("<r>act0," + base[0] + "," + actor.id + ",看招！");
                acts.add("<r>act3," + (base[0] + 1) + "," + actor.id + "," + target.id + ",fire");
                base[0] += 7;
                damage(target, 30 + (int) (Math.random() * 10), acts, base);
            } else {
                hit(actor, target, 20 + (int) (Math.random() * 15), null, acts, base);
            }
        }

        void hit(Unit actor, Unit target, int dmg, String text, List<String> acts, int[] base) {
            acts.add("<r>act1," + base[0] + "," + actor.id + "," + target.id);
            base[0] += 5;
            damage(target, dmg, acts, base);
        }

        void damage(Unit target, int dmg, List<String> acts, int[] base) {
            target.hp -= dmg;
            acts.add("<r>act2," + base[0] + "," + target.id + ",slash,,-" + dmg);
            base[0] += 5;
            if (target.hp <= 0) {
                acts.add("<r>act4," + base[0] + "," + target.id);
                base[0] += 1;
            }
        }

        void autoFight() {
            while (true) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (GameServer.class) {
                    if (!auto || units == null || over) {
                        return;
                    }
                    Unit enemy = firstLiving(1);
                    playerCommand = "attack " + enemy.id;
                    fightCommand(unit(2).hp > 0 ? "peta " + enemy.id : playerCommand);
                }
            }
        }
    }
}
