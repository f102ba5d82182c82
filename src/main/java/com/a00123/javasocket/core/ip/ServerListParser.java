/*
 * Parses the server node list from JSON and chooses among nodes by node type, load (CurCon) and
 * use type. parseServerNodes turns the response, which may be AES-encrypted, into IpDetail
 * objects. filterLatestNodes and filterNodesByPriority narrow that list, the second steering away
 * from a previously used node; groupNodes sorts and batches IPs by priority. selectBest picks the
 * winner among connection attempts and closes all of them. A higher node type outranks load, and
 * use type 1 treats nodes of one type as equal whatever their CurCon.
 */
package com.a00123.javasocket.core.ip;

import android.text.TextUtils;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.util.AesCipher;
import com.a00123.javasocket.util.NetUtils;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.core.ip.connect.ConnectResult;
import com.a00123.javasocket.core.log.IpReporter;
import com.a00123.javasocket.core.log.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListParser {
	
	public static IpDetail selectBest(Map<ConnectResult, IpDetail> connectResults) {
		if (null == connectResults || connectResults.isEmpty()) {
			return null;
		}

		// The best must be chosen before the loop, since closing and clearing afterwards leave
		// nothing to inspect.
		IpDetail nodeBest = pickBestKey(connectResults);
		for (ConnectResult connectResult : connectResults.keySet()) {
			// Every attempt, the winner included, is detached and closed and the caller's map is
			// emptied; only the returned IpDetail survives.
			connectResult.setListener(null);
			connectResult.close();
		}
		connectResults.clear();
		return nodeBest;
	}

	//将返回的不同优先级的节点分组
	public static List<List<String>> groupNodes(List<IpDetail> nodes) {
		// Stays null for null or empty input, unlike the filters, which return their input.
		List<List<String>> result = null;
		if(nodes != null && !nodes.isEmpty()){
			// Sorts the caller's list in place.
			Collections.sort( nodes, new Comparator<IpDetail>(){
				@Override
				public int compare( IpDetail arg0, IpDetail arg1 )	{ return comp(arg0, arg1);}
				
				/**
				 * 先按 ip类型从大到小 ，接着按 负载从小到大的顺序
				 */
				private int comp( IpDetail ip1, IpDetail ip2 ) {
					int result = -1;
					if (ip1.getNodeType() != ip2.getNodeType()) {
						result = ip1.getNodeType() > ip2.getNodeType() ? -1 : 1;
					} else {
						// Only ip1's use type is checked. When it is 1, nodes of equal type
						// compare as ties and keep their order, because Collections.sort is
						// stable.
						result = (ip1.getUseType() == 1) ? 0 : Integer.compare(ip1.getCurCon(), ip2.getCurCon());
					}
					return result;
				}
			} );
			result = new ArrayList<List<String>>();
			for(int i=0; i<nodes.size(); i++){
				List<String> list = new ArrayList<String>();
				IpDetail ip = nodes.get(i);
				list.add(ip.getIp());
				
				// A last node with no successor forms its own group.
				if(i == nodes.size()-1){
					result.add(list);
					continue;
				}
				
				// Each group is seeded by ip and grows while the next node has the same type and,
				// unless ip's use type is 1, the same CurCon; i advances past every absorbed node.
				// Example with use type 0 and (type, CurCon) a(3,5), b(3,5), c(3,7), d(2,1): the
				// groups are [a,b], [c], [d].
				boolean flag = true;
				while(flag && i+1<nodes.size()){
					IpDetail nextIp = nodes.get(i+1);
					if(nextIp.getNodeType() != ip.getNodeType()){
						flag = false;
						break;
					} else {
						if( ip.getUseType() != 1 ) {
							if(nextIp.getCurCon() != ip.getCurCon()){
								flag = false;
							}
						}
					}
					
					if(flag){
						i++;
						list.add(nextIp.getIp());
					}
				}
				result.add(list);
			}
		}
		return result;
	}

	public static List<IpDetail> parseServerNodes(String data, int protocolType) {
		if (!TextUtils.isEmpty(data)) {
			try {
				return parseServerNodes(new JSONObject(data), protocolType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Empty or malformed input gives an empty list, never null.
		return new ArrayList<IpDetail>();
	}
	
	/**
	 * 选出节点类型最高、负载最低的节点，UseType 为 1 时同类型的节点全部返回
	 */
	public static List<IpDetail> filterLatestNodes(List<IpDetail> ipDetails){
		if (null != ipDetails && !ipDetails.isEmpty()) {
			List<IpDetail> nodes = new ArrayList<IpDetail>();
			// bestNodeType holds the highest node type seen, and bestCurCon the lowest CurCon
			// within it. Example: (2,5),(3,7),(3,4) gives type 3, CurCon 4.
			int bestNodeType = Integer.MIN_VALUE;
			int bestCurCon = Integer.MAX_VALUE;
			for( IpDetail ip : ipDetails ) {
				// This check comes before the type update, so a node that raises the type sets
				// bestCurCon directly instead of being compared.
				if( bestNodeType == ip.getNodeType() && bestCurCon > ip.getCurCon()) {
					bestCurCon = ip.getCurCon();
				}
				
				if( bestNodeType < ip.getNodeType() ) {
					bestNodeType = ip.getNodeType();
					bestCurCon = ip.getCurCon();
				}
			}
			
			for( IpDetail ip : ipDetails ) { 
				if( ip.getNodeType() == bestNodeType ) {
					// Use type 1 nodes of the best type are kept whatever their CurCon.
					if(ip.getUseType() == 1) {
						nodes.add(ip);
						continue;
					} else if( bestCurCon == ip.getCurCon() ) {
						nodes.add(ip);
					}
				}
			}

			return nodes;
		} 
		// Null or empty input is returned as is.
		return ipDetails;
	}

	/**
	 * Chooses nodes other than lastIp. For use type 1, it takes the highest node type strictly
	 * below lastIp's, and returns an empty list when no lower type exists.
	 */
	public static List<IpDetail> filterNodesByPriority(List<IpDetail> ipDetails, IpDetail lastIp) {
		if (null != ipDetails && !ipDetails.isEmpty() && null != lastIp) {
			List<IpDetail> nodes = new ArrayList<IpDetail>(); //将要返回的已经过滤好的结果
			int bestNodeType = Integer.MIN_VALUE;
			int bestCurCon = Integer.MAX_VALUE;

			//排除上一次的IP，选出基类型和负载最好的节点
			for( IpDetail ip : ipDetails ) {
                // The branch follows lastIp's use type, not each node's.
                if (lastIp.getUseType() == 1) {
                    if (bestNodeType < ip.getNodeType() && ip.getNodeType() < lastIp.getNodeType()) {
                        bestNodeType = ip.getNodeType();
                    }
                } else {
                    if (bestNodeType == ip.getNodeType() && bestCurCon > ip.getCurCon() && ip.getCurCon() != lastIp.getCurCon()) {
                        bestCurCon = ip.getCurCon();
                    }
                    // A higher type is taken only if it differs from lastIp's type or beats
                    // lastIp's CurCon. Example: lastIp (3,4) with nodes (3,4), (3,6), (2,1): both
                    // type 3 nodes fail, (2,1) sets type 2 and CurCon 1, and the result is
                    // [(2,1)].
                    if (bestNodeType < ip.getNodeType() && (ip.getNodeType() != lastIp.getNodeType() || ip.getCurCon() < lastIp.getCurCon())) {
                        bestCurCon = ip.getCurCon();
                        bestNodeType = ip.getNodeType();
                    }
                }
			}
			for(IpDetail ip : ipDetails) {
				if( ip.getNodeType() == bestNodeType ) {
					if(ip.getUseType() == 1) {
						nodes.add(ip);
						continue;
					} else if( bestCurCon == ip.getCurCon() ) {
						nodes.add(ip);
					}
				}
			}
			return nodes;
		}
		// Returns the input unchanged when it is null or empty or when lastIp is null.
		return ipDetails;

	}
	
	public static List<IpDetail> parseServerNodes (JSONObject jsonObject, int protocolType) {
		List<IpDetail> result = new ArrayList<IpDetail>();
		try {
			if (null != jsonObject) {
				// is_encrypt is optional. Only the value 1 means data holds Base64 AES text,
				// decrypted with the app secret; any other value means data is plain JSON text.
				int secret_flg = jsonObject.has("is_encrypt") ? jsonObject.getInt("is_encrypt") : 0;
			    String data;
				if(secret_flg == 1){
					data = AesCipher.decryptBase64(jsonObject.getString("data"), NetUtils.getAppSecret());
					IpReporter.getInstance().report("数据解密后,------"+data);

					Log2.debug("数据解密后:---------"+data);
				}else{
					data = jsonObject.getString("data");
				}
				JSONObject data_json = new JSONObject(data);
				if(data_json.has("LogLevel")){
					IpReporter.getInstance().setLogLevel(data_json.getInt("LogLevel"));
				}
				if ( data_json.has("ip_list")) {
					JSONArray ip_list = data_json.getJSONArray("ip_list");
					for (int i = 0; i < ip_list.length(); i++) {
						JSONObject ip_json = ip_list.getJSONObject(i);
						IpDetail ipDetail = new IpDetail();
						// node_type and node_server_ip are required. A missing one throws, and the
						// catch then drops every node parsed so far and returns an empty list.
						ipDetail.setNodeType(ip_json.getInt("node_type"));
						ipDetail.setCurCon(ip_json.has("CurCon") ? ip_json.getInt("CurCon") : 0);
						// UseType is read from the outer data object, not from the node, so every
						// node of one response shares it; it defaults to 1.
						ipDetail.setUseType(data_json.has("UseType") ? data_json.getInt("UseType") : 1);
						if (ProtocolType.isTCP(protocolType)) {
							ipDetail.setBPort(ip_json.has("BPort") ? ip_json.getInt("BPort") : 0);
							ipDetail.setRPort(ip_json.has("RPort") ? ip_json.getInt("RPort") : 0);
						} else {
							ipDetail.setBPort(ip_json.has("BUdpPort") ? ip_json.getInt("BUdpPort") : 0);
							ipDetail.setRPort(ip_json.has("RUdpPort") ? ip_json.getInt("RUdpPort") : 0);
						}
						ipDetail.setIp(ip_json.getString("node_server_ip"));
						result.add(ipDetail);
					}
				}
			}
			// A null jsonObject or a missing ip_list gives an empty list.
			return result;
		} catch (JSONException e) {
			IpReporter.getInstance().report("解析JSON数据失败,JSON数据格式与预期不一致");
			e.printStackTrace();
		}
		return new ArrayList<IpDetail>();
	}


	/**
	 * 在连接成功的结果中按 Ip类型 -> Ip负载 -> 结果返回数, 取最优的一种
	 */
	private static IpDetail pickBestKey(Map<ConnectResult, IpDetail> ip_map) {
		ConnectResult bestKey = null;
		IpDetail bestValue = null;
		for( Map.Entry<ConnectResult, IpDetail> entry : ip_map.entrySet() ) {
			// Only attempts that report connected are candidates; if none is connected the result
			// is null.
			if (!entry.getKey().isConnected()) {
				continue;
			}
			if (null == bestKey) {
				bestKey = entry.getKey();
				bestValue = entry.getValue();
				continue;
			} else {
				if( bestValue.getNodeType() < entry.getValue().getNodeType() ) { //ip 类型优先
					bestKey = entry.getKey();
					bestValue = entry.getValue();
				} else if( bestValue.getNodeType() == entry.getValue().getNodeType() ){
					// With the same type and use type 1, load is ignored and the attempt with more
					// responses wins.
					if(bestValue.getUseType() == 1){
						if( bestKey.getResponseCount() < entry.getKey().getResponseCount() ) {
							bestKey = entry.getKey();
							bestValue = entry.getValue();
						}
					} else if( bestValue.getCurCon() > entry.getValue().getCurCon() ){ //ip负载 靠前
						bestKey = entry.getKey();
						bestValue = entry.getValue();
					}
				}
				// Runs after the ranking above. When the entry has the same IP as the current best
				// and the best's BPort equals its InPort, the entry replaces it, so among same-IP
				// entries the later one in iteration order takes over.
				if( bestValue.getIp().equals(entry.getValue().getIp()) ) {
					if( bestValue.getBPort() == bestValue.getInPort() ) {
						bestKey = entry.getKey();
						bestValue = entry.getValue();
					}
				}
			}
		}
		return bestValue;
	}
}
